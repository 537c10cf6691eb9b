// Stand-in for the game's FormattedText (net.minecraft.network.chat.FormattedText): a piece of text that may carry styles.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
