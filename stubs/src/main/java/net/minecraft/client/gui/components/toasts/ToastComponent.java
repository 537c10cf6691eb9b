// Stand-in for the game's ToastComponent (net.minecraft.client.gui.components.toasts.ToastComponent): prints every
// toast shown.
package net.minecraft.client.gui.components.toasts;

public class ToastComponent {
    public void m_94922_(SystemToast toast) {
        String description = toast.description().getString();
        System.out.println("[host] toast: " + toast.title().getString() + (description.isEmpty() ? "" : " - " + description));
    }
}
