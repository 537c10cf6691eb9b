// Stand-in for the game's Component (net.minecraft.network.chat.Component): a text of contents, a style and siblings.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.network.chat.contents.ComponentContents;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.FormattedCharSink;

public interface Component {
    static MutableComponent m_237115_(String key) {
        return m_237110_(key);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(new LiteralContents(text));
    }

    static MutableComponent m_237119_() {
        return m_237113_("");
    }

    ComponentContents m_214077_();

    Style m_7383_();

    List<Component> m_7360_();

    MutableComponent m_6881_();

    /** The resolved text of the contents followed by that of every sibling. */
    default String getString() {
        StringBuilder sb = new StringBuilder(m_214077_().text());
        for (Component sibling : m_7360_()) {
            sb.append(sibling.getString());
        }
        return sb.toString();
    }

    /** Every character with its effective style (own style over the parent's), siblings after the contents. */
    default FormattedCharSequence m_7532_() {
        // No right-to-left reordering here; the game orders characters for display through
        // Language.
        return sink -> visit(this, Style.f_131099_, sink);
    }

    private static boolean visit(Component component, Style parent, FormattedCharSink sink) {
        Style style = component.m_7383_().applyTo(parent);
        String text = component.m_214077_().text();
        for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
            if (!sink.m_6411_(i, style, text.codePointAt(i))) {
                return false;
            }
        }
        for (Component sibling : component.m_7360_()) {
            if (!visit(sibling, style, sink)) {
                return false;
            }
        }
        return true;
    }
}
