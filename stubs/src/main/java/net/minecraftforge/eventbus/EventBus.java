// Stand-in for Forge's EventBus (net.minecraftforge.eventbus.EventBus): a plain in-process bus that calls
// listeners in the order they were added.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Listener(Class<?> type, Consumer<Event> handler) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /** Lambda class and event class pairs found not to match, so each cast fails once, while its stack trace is still filled in. */
    private final Set<List<Class<?>>> mismatches = ConcurrentHashMap.newKeySet();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        // The mod adds method references, whose class shows only accept(Object): the event type
        // they take is found at post time (see post).
        listeners.add(new Listener(Object.class, (Consumer<Event>) listener));
    }

    @Override
    public void register(Object target) {
        // Only a Class is accepted, so only static methods are registered; Forge also takes an
        // instance and registers its instance methods.
        for (Method m : ((Class<?>) target).getDeclaredMethods()) {
            if (m.isAnnotationPresent(SubscribeEvent.class) && m.getParameterCount() == 1) {
                m.setAccessible(true);
                listeners.add(new Listener(m.getParameterTypes()[0], e -> invoke(m, e)));
            }
        }
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listeners) {
            // Stops at the first cancel and ignores priority; Forge orders listeners by priority
            // and still calls those that receive canceled events.
            if (event.isCanceled()) {
                break;
            }
            if (!l.type().isInstance(event) || mismatches.contains(List.of(l.handler().getClass(), event.getClass()))) {
                continue;
            }
            try {
                l.handler().accept(event);
            } catch (ClassCastException e) {
                if (!thrownAtEntry(e)) {
                    throw e;
                }
                // The lambda takes another event type: not a listener of this event.
                mismatches.add(List.of(l.handler().getClass(), event.getClass()));
            }
        }
        return event.isCanceled();
    }

    /** True when the cast failed in the lambda's own entry (a hidden frame), called straight from here. */
    private static boolean thrownAtEntry(ClassCastException e) {
        StackTraceElement[] t = e.getStackTrace();
        int i = t.length > 0 && t[0].getClassName().contains("$$Lambda") ? 1 : 0;
        return t.length > i && t[i].getClassName().equals(EventBus.class.getName());
    }

    private static void invoke(Method m, Event event) {
        try {
            m.invoke(null, event);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) {
                throw r;
            }
            if (e.getCause() instanceof Error err) {
                throw err;
            }
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
