// Stand-in for Paper's interface io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent, written for this project.
package io.papermc.paper.plugin.lifecycle.event.registrar;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

/** A lifecycle event that hands out a registrar; fired at start and again on each reload. */
public class ReloadableRegistrarEvent<R> implements LifecycleEvent {
    /** Why the event fires. */
    public enum Cause {
        INITIAL,
        RELOAD
    }

    private final R registrar;
    private final Cause cause;

    public ReloadableRegistrarEvent(R registrar, Cause cause) {
        this.registrar = registrar;
        this.cause = cause;
    }

    public R registrar() {
        return registrar;
    }

    public Cause cause() {
        return cause;
    }
}
