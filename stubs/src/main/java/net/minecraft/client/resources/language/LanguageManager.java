// Stand-in for the game's LanguageManager (net.minecraft.client.resources.language.LanguageManager): the selected
// language code.
package net.minecraft.client.resources.language;

public class LanguageManager {
    private final String selected;

    public LanguageManager(String selected) {
        this.selected = selected;
    }

    public String m_264236_() {
        return selected;
    }
}
