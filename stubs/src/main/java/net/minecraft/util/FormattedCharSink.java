// Stand-in for the game's FormattedCharSink (net.minecraft.util.FormattedCharSink): receives styled characters one by
// one; returning false stops the walk.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    boolean m_6411_(int index, Style style, int codePoint);
}
