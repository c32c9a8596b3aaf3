// Stand-in for Paper's interface io.papermc.paper.plugin.lifecycle.event.LifecycleEvent, written for this project.
package io.papermc.paper.plugin.lifecycle.event;

/** An event of the server's life that plugins register handlers for through their lifecycle manager. */
public interface LifecycleEvent {
}
