// Stand-in for Fabric API's class net.fabricmc.fabric.api.event.EventFactory, written for this project.
package net.fabricmc.fabric.api.event;

import java.util.function.Function;

/** Creates events. */
public final class EventFactory {
    private EventFactory() {
    }

    /** An event whose invoker is built from the array of listeners by {@code invokerFactory}. */
    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new Event<>(type, invokerFactory);
    }
}
