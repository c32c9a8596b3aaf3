// Stand-in for Paper's interface io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager, written for this project.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One owner's lifecycle event handlers, per event type. The server fires them with {@link #fire}. */
public class LifecycleEventManager<O> {
    private final Map<LifecycleEventType<?>, List<LifecycleEventHandler<?>>> handlers = new HashMap<>();

    public synchronized <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<E> type,
                                                                         LifecycleEventHandler<? super E> handler) {
        handlers.computeIfAbsent(type, t -> new ArrayList<>()).add(handler);
    }

    /** Runs the handlers registered for the type, in registration order (stand-in only: the server's side). */
    @SuppressWarnings("unchecked")
    public <E extends LifecycleEvent> void fire(LifecycleEventType<E> type, E event) {
        List<LifecycleEventHandler<?>> registered;
        synchronized (this) {
            registered = List.copyOf(handlers.getOrDefault(type, List.of()));
        }
        for (LifecycleEventHandler<?> handler : registered) ((LifecycleEventHandler<E>) handler).run(event);
    }
}
