// Stand-in for Bukkit's interface org.bukkit.plugin.PluginManager, written for this project.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Event registration and dispatch: {@link #registerEvents} takes every public {@link EventHandler} method of the
 * listener that has one Event parameter; {@link #callEvent} runs the handlers whose parameter accepts the event, in
 * priority order (registration order within a priority).
 */
public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> eventType, EventPriority priority) {
    }

    private final List<Handler> handlers = new ArrayList<>();

    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalArgumentException("Event handler " + method + " must take one event");
            }
            handlers.add(new Handler(plugin, listener, method, method.getParameterTypes()[0], annotation.priority()));
        }
    }

    public void callEvent(Event event) {
        List<Handler> matching;
        synchronized (this) {
            matching = handlers.stream().filter(handler -> handler.eventType().isInstance(event))
                    .sorted(Comparator.comparing(Handler::priority)).toList();
        }
        for (Handler handler : matching) {
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (IllegalAccessException error) {
                throw new IllegalStateException(error);
            } catch (InvocationTargetException error) {
                if (error.getCause() instanceof RuntimeException runtime) throw runtime;
                if (error.getCause() instanceof Error fatal) throw fatal;
                throw new IllegalStateException(error.getCause());
            }
        }
    }
}
