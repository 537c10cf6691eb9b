// Stand-in for Forge's Event (net.minecraftforge.eventbus.api.Event): base of every bus event, cancelable.
package net.minecraftforge.eventbus.api;

/**
 * Any event can be canceled in this stub; Forge throws for events not marked cancelable.
 */
public class Event {
    private boolean canceled;

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
}
