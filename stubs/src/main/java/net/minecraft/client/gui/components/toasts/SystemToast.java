// Stand-in for the game's SystemToast (net.minecraft.client.gui.components.toasts.SystemToast): a title and a
// description shown on the toast component.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class SystemToast {
    private final Component title;
    private final Component description;

    private SystemToast(Component title, Component description) {
        this.title = title;
        this.description = description;
    }

    public static void m_94869_(ToastComponent toasts, SystemToastIds id, Component title, Component description) {
        // Ignores id; the game updates that id's toast.
        toasts.m_94922_(new SystemToast(title, description));
    }

    /** Stand-in only. */
    public Component title() {
        return title;
    }

    /** Stand-in only. */
    public Component description() {
        return description;
    }

    public enum SystemToastIds {
        PERIODIC_NOTIFICATION
    }
}
