// Stand-in for the game's KeyboardHandler (net.minecraft.client.KeyboardHandler): the clipboard, held in memory.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public String m_90876_() {
        return clipboard;
    }

    public void m_90911_(String text) {
        clipboard = text;
    }
}
