// Stand-in for Fabric API's class net.fabricmc.fabric.api.event.Event, written for this project.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.function.Function;

/**
 * A list of listeners of type T. {@link #invoker()} is one T that calls every registered listener in order of
 * registration (built by the factory given to {@link EventFactory#createArrayBacked}).
 */
public class Event<T> {
    private final Class<? super T> type;
    private final Function<T[], T> invokerFactory;
    private T[] listeners;
    private volatile T invoker;

    @SuppressWarnings("unchecked")
    public Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
        this.listeners = (T[]) Array.newInstance(type, 0);
        this.invoker = invokerFactory.apply(listeners.clone());
    }

    public final T invoker() {
        return invoker;
    }

    public synchronized void register(T listener) {
        if (listener == null) throw new NullPointerException("Tried to register a null listener");
        listeners = Arrays.copyOf(listeners, listeners.length + 1);
        listeners[listeners.length - 1] = listener;
        invoker = invokerFactory.apply(listeners.clone());
    }

    /** How many listeners are registered (stand-in only). */
    public synchronized int listenerCount() {
        return listeners.length;
    }

    public Class<? super T> type() {
        return type;
    }
}
