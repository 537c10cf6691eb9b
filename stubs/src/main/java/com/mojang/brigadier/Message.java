// Stand-in for brigadier's Message (com.mojang.brigadier.Message): a text for command feedback.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
