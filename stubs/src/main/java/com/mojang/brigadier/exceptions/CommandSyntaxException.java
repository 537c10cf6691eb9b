// Stand-in for brigadier's CommandSyntaxException (com.mojang.brigadier.exceptions.CommandSyntaxException): the
// input names no command the source may run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /** Stand-in only: the real one takes an exception type and a Message. */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
