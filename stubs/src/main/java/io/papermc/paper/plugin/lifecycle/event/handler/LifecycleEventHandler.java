// Stand-in for Paper's interface io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler, written for this project.
package io.papermc.paper.plugin.lifecycle.event.handler;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

/** Handles one lifecycle event. */
@FunctionalInterface
public interface LifecycleEventHandler<E extends LifecycleEvent> {
    void run(E event);
}
