// Stand-in for Architectury's EventFactory (dev.architectury.event.EventFactory): makes an Event whose invoker is
// built from the current listeners.
package dev.architectury.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {
    }

    public static <T> Event<T> of(Function<List<T>, T> function) {
        List<T> listeners = new CopyOnWriteArrayList<>();
        T invoker = function.apply(listeners);
        return new Event<>() {
            @Override
            public T invoker() {
                return invoker;
            }

            @Override
            public void register(T listener) {
                listeners.add(listener);
            }
        };
    }
}
