// Stand-in for the game's Style (net.minecraft.network.chat.Style): immutable text style; unset parts (null) are
// taken from the parent's style.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Has no hover event or font, which the game's style also carries, and keeps the colour as a plain
 * Integer instead of the game's TextColor.
 */
public record Style(Integer color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                    Boolean obfuscated, ClickEvent clickEvent, String insertion) {
    public static final Style f_131099_ = new Style(null, null, null, null, null, null, null, null);

    public Style m_131136_(Boolean value) {
        return new Style(color, value, italic, underlined, strikethrough, obfuscated, clickEvent, insertion);
    }

    public Style m_131155_(Boolean value) {
        return new Style(color, bold, value, underlined, strikethrough, obfuscated, clickEvent, insertion);
    }

    public Style m_131162_(Boolean value) {
        return new Style(color, bold, italic, value, strikethrough, obfuscated, clickEvent, insertion);
    }

    public Style m_178522_(Boolean value) {
        return new Style(color, bold, italic, underlined, value, obfuscated, clickEvent, insertion);
    }

    public Style m_178524_(Boolean value) {
        return new Style(color, bold, italic, underlined, strikethrough, value, clickEvent, insertion);
    }

    public Style m_178520_(int rgb) {
        return withColor(rgb);
    }

    /** A formatting that is not a colour clears the colour. */
    public Style m_131140_(ChatFormatting format) {
        return withColor(format == null ? null : format.getColor());
    }

    public Style m_131142_(ClickEvent value) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, value, insertion);
    }

    public ClickEvent m_131182_() {
        return clickEvent;
    }

    public Style m_131138_(String value) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, value);
    }

    public String m_131189_() {
        return insertion;
    }

    private Style withColor(Integer value) {
        return new Style(value, bold, italic, underlined, strikethrough, obfuscated, clickEvent, insertion);
    }

    /** Stand-in only: this style with one formatting code applied (RESET clears everything). */
    public Style applyFormat(ChatFormatting format) {
        return switch (format) {
            case BOLD -> m_131136_(true);
            case ITALIC -> m_131155_(true);
            case UNDERLINE -> m_131162_(true);
            case STRIKETHROUGH -> m_178522_(true);
            case OBFUSCATED -> m_178524_(true);
            case RESET -> f_131099_;
            default -> withColor(format.getColor());
        };
    }

    /** Stand-in only: this style with its unset parts taken from the parent. */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated,
                clickEvent != null ? clickEvent : parent.clickEvent, insertion != null ? insertion : parent.insertion);
    }
}
