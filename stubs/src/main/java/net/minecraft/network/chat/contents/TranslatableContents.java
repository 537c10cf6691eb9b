// Stand-in for the game's TranslatableContents (net.minecraft.network.chat.contents.TranslatableContents): a translation
// key and its arguments, resolved through the Language when read.
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;

public class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String m_237508_() {
        return key;
    }

    @Override
    public String text() {
        return Language.format(Language.m_128107_().m_6834_(key), args);
    }
}
