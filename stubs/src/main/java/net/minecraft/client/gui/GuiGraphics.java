// Stand-in for the game's GuiGraphics (net.minecraft.client.gui.GuiGraphics): draws nothing, but records every
// non-empty string it is asked to draw, with its left x and its y, in order. Fills, scissors and poses are ignored.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final List<DrawnText> drawn = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    /** Stand-in only: one string drawn, at its left x. */
    public record DrawnText(String text, int x, int y) {
    }

    /** Stand-in only: the strings drawn so far, in drawing order. */
    public List<DrawnText> drawnTexts() {
        return drawn;
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    /** Returns the x just after the text. */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (!text.isEmpty()) {
            drawn.add(new DrawnText(text, x, y));
        }
        return x + font.m_92895_(text);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, string(text), x, y, color, shadow);
    }

    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        m_280056_(font, text, centerX - font.m_92895_(text) / 2, y, color, true);
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        m_280137_(font, text.getString(), centerX, y, color);
    }

    public void m_280364_(Font font, FormattedCharSequence text, int centerX, int y, int color) {
        m_280137_(font, string(text), centerX, y, color);
    }

    /** The lines go 12 px right of and above the mouse, 10 px apart. */
    public void m_280245_(Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY) {
        // The game also keeps the tooltip on screen and adds 2 px after the first line; this stub
        // does neither.
        for (int i = 0; i < lines.size(); i++) {
            m_280056_(font, string(lines.get(i)), mouseX + 12, mouseY - 12 + i * 10, -1, true);
        }
    }

    public void m_280588_(int x1, int y1, int x2, int y2) {
    }

    public void m_280618_() {
    }

    public PoseStack m_280168_() {
        return pose;
    }

    private static String string(FormattedCharSequence text) {
        StringBuilder sb = new StringBuilder();
        text.m_13731_((index, style, codePoint) -> {
            sb.appendCodePoint(codePoint);
            return true;
        });
        return sb.toString();
    }
}
