// Stand-in for the game's I18n (net.minecraft.client.resources.language.I18n): translates a key with arguments.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public class I18n {
    /** The translated, formatted text; the key itself when unknown. */
    public static String m_118938_(String key, Object... args) {
        return Language.format(Language.m_128107_().m_6834_(key), args);
    }
}
