// Stand-in for brigadier's CommandNode (com.mojang.brigadier.tree.CommandNode): a literal node of the command tree
// (the root has an empty name).
package com.mojang.brigadier.tree;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;

public class CommandNode<S> {
    private final String name;
    private final Predicate<S> requirement;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Command<S> command;

    public CommandNode(String name, Command<S> command, Predicate<S> requirement) {
        this.name = name;
        this.command = command;
        this.requirement = requirement;
    }

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    /** The mod registers each literal once, so a child simply takes its name's place. */
    public void addChild(CommandNode<S> node) {
        // Brigadier merges same-named nodes; this stub replaces the old one.
        children.put(node.name, node);
    }
}
