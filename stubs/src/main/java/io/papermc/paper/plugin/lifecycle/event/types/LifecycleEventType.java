// Stand-in for Paper's interface io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType, written for this project.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

/** A kind of lifecycle event, named. */
public record LifecycleEventType<E extends LifecycleEvent>(String name) {
}
