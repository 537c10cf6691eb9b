// Stand-in for the game's CommandBuildContext (net.minecraft.commands.CommandBuildContext): registry access for
// command arguments; the mod has none, so it is empty.
package net.minecraft.commands;

public interface CommandBuildContext {
}
