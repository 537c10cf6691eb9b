// Stand-in for Architectury's Event (dev.architectury.event.Event): a list of listeners and an invoker that
// calls them all.
package dev.architectury.event;

public interface Event<T> {
    T invoker();

    void register(T listener);
}
