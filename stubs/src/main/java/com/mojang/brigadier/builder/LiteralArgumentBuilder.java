// Stand-in for brigadier's LiteralArgumentBuilder (com.mojang.brigadier.builder.LiteralArgumentBuilder): builds a
// node matched by one fixed word.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.CommandNode;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public CommandNode<S> build() {
        CommandNode<S> node = new CommandNode<>(literal, command, requirement);
        // Children are built here. Brigadier builds each child when then() is called.
        arguments.forEach(argument -> node.addChild(argument.build()));
        return node;
    }
}
