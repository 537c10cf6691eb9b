// Stand-in for Forge's IEventBus (net.minecraftforge.eventbus.api.IEventBus): listeners by event type.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Adds a listener for the event type the consumer takes. */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Registers the static {@link SubscribeEvent} methods of the class given (the host passes classes only). */
    void register(Object target);

    /** Calls the matching listeners (stopping once the event is canceled); returns whether it was canceled. */
    boolean post(Event event);
}
