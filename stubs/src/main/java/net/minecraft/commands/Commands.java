// Stand-in for the game's Commands (net.minecraft.commands.Commands): the literal builder and the kinds of
// server a command set is built for.
package net.minecraft.commands;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

public class Commands {
    /** literal */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public enum CommandSelection {
        DEDICATED
    }
}
