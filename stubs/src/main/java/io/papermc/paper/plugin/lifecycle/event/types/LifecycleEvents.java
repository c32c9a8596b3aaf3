// Stand-in for Paper's class io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents, written for this project.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

/** The lifecycle event types. */
public final class LifecycleEvents {
    /** Fired whenever the server (re)builds its commands; handlers register theirs with the event's registrar. */
    public static final LifecycleEventType<ReloadableRegistrarEvent<Commands>> COMMANDS = new LifecycleEventType<>("commands");

    private LifecycleEvents() {
    }
}
