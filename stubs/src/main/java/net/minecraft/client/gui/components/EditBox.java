// Stand-in for the game's EditBox (net.minecraft.client.gui.components.EditBox): a one-line text field; typing appends
// while focused, Backspace removes the last character, and the filter and maximum length are kept.
package net.minecraft.client.gui.components;

import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Predicate<String> filter = s -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_94144_(String text) {
        if (filter.test(text)) {
            value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        }
    }

    public String m_94155_() {
        return value;
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
        }
    }

    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // The character is always appended at the end, since this stub has no cursor or selection.
        if (!f_93624_ || !m_93696_() || codePoint < ' ' || codePoint == 127 || codePoint == '\u00a7') {
            return false;
        }
        String next = value + codePoint;
        if (next.length() <= maxLength && filter.test(next)) {
            value = next;
        }
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Only Backspace is handled; the game's EditBox also handles the cursor keys, Delete,
        // Home, End, select-all, copy, cut and paste.
        if (!f_93624_ || !m_93696_() || keyCode != 259) {
            return false;
        }
        if (!value.isEmpty() && filter.test(value.substring(0, value.length() - 1))) {
            value = value.substring(0, value.length() - 1);
        }
        return true;
    }

    @Override
    protected void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.m_280056_(font, value, m_252754_() + 4, m_252907_() + (m_93694_() - 8) / 2, 0xE0E0E0, true);
    }
}
