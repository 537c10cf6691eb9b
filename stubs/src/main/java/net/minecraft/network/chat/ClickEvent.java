// Stand-in for the game's ClickEvent (net.minecraft.network.chat.ClickEvent): what clicking a piece of text does.
package net.minecraft.network.chat;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action m_130622_() {
        return action;
    }

    public String m_130623_() {
        return value;
    }

    public enum Action {
        /**
         * Only OPEN_URL here.
         */
        OPEN_URL
    }
}
