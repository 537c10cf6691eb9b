// Stand-in for the game's Util (net.minecraft.Util): the platform, whose openUri only reports the URI (no browser).
package net.minecraft;

public class Util {
    public static OS m_137581_() {
        return OS.HOST;
    }

    public enum OS {
        HOST;

        public void m_137646_(String url) {
            System.out.println("[host] open URI " + url);
        }
    }
}
