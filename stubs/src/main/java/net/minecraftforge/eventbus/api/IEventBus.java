// Stand-in for Forge's IEventBus (net.minecraftforge.eventbus.api.IEventBus): listeners by event type.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Adds a listener for the event type the consumer takes. */
    <T extends Event> void addListener(Consumer<T> listener);

    /** A Class registers its static {@link SubscribeEvent} methods, an object its instance ones. */
    void register(Object target);

    /** Calls the matching listeners (stopping once the event is canceled); returns whether it was canceled. */
    boolean post(Event event);
}
