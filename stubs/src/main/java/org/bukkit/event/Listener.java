// Stand-in for Bukkit's interface org.bukkit.event.Listener, written for this project.
package org.bukkit.event;

/** Marks an object whose {@link EventHandler} methods receive events. */
public interface Listener {
}
