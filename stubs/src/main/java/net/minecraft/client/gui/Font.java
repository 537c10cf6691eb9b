// Stand-in for the game's Font (net.minecraft.client.gui.Font): a fixed 6 px advance per character, 9 px lines, and
// word wrapping that keeps each character's style.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int ADVANCE = 6;
    public final int f_92710_ = 9;
    public final int f_92713_ = 9;
    public final int f_92716_ = 9;

    /** Formatting codes (a section sign and the character after it) take no width. */
    public int m_92895_(String text) {
        int chars = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7') {
                i++;
            } else if (!Character.isLowSurrogate(text.charAt(i))) {
                chars++;
            }
        }
        return chars * ADVANCE;
    }

    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }

    public int m_92724_(FormattedCharSequence text) {
        int[] chars = {0};
        text.m_13731_((index, style, codePoint) -> {
            chars[0]++;
            return true;
        });
        return chars[0] * ADVANCE;
    }

    /**
     * Lines of at most maxWidth, split at newlines and else at the last space that fits (the space is
     * dropped), or inside a word longer than a line.
     */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        List<Integer> chars = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        text.m_7532_().m_13731_((index, style, codePoint) -> {
            chars.add(codePoint);
            styles.add(style);
            return true;
        });
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        int space = -1;
        for (int i = 0; i <= chars.size(); i++) {
            if (i == chars.size() || chars.get(i) == '\n') {
                lines.add(slice(chars, styles, start, i));
                start = i + 1;
                space = -1;
                continue;
            }
            if (chars.get(i) == ' ') {
                space = i;
            }
            if ((i - start + 1) * ADVANCE > maxWidth && i > start) {
                lines.add(slice(chars, styles, start, space > start ? space : i));
                start = space > start ? space + 1 : i;
                space = -1;
            }
        }
        return lines;
    }

    private static FormattedCharSequence slice(List<Integer> chars, List<Style> styles, int from, int to) {
        List<Integer> lineChars = List.copyOf(chars.subList(from, to));
        List<Style> lineStyles = List.copyOf(styles.subList(from, to));
        return sink -> {
            for (int i = 0; i < lineChars.size(); i++) {
                if (!sink.m_6411_(i, lineStyles.get(i), lineChars.get(i))) {
                    return false;
                }
            }
            return true;
        };
    }
}
