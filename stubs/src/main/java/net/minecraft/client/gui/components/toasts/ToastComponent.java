// Stand-in for the game's ToastComponent (net.minecraft.client.gui.components.toasts.ToastComponent): keeps and
// prints every toast shown.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastComponent {
    private final List<SystemToast> shown = new ArrayList<>();

    public void m_94922_(SystemToast toast) {
        shown.add(toast);
        String description = toast.description().getString();
        System.out.println("[host] toast: " + toast.title().getString() + (description.isEmpty() ? "" : " - " + description));
    }

    /** Stand-in only: the toasts shown so far, oldest first. */
    public List<SystemToast> shownToasts() {
        return shown;
    }
}
