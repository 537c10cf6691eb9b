// Stand-in for the game's ComponentContents (net.minecraft.network.chat.contents.ComponentContents): the own text of a
// Component, before its siblings.
package net.minecraft.network.chat.contents;

public interface ComponentContents {
    /** Stand-in only: the text these contents resolve to now. */
    String text();
}
