// Stand-in for the game's LiteralContents (net.minecraft.network.chat.contents.LiteralContents): a fixed text.
package net.minecraft.network.chat.contents;

public record LiteralContents(String text) implements ComponentContents {
}
