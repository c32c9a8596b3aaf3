// Stand-in for Bukkit's class org.bukkit.event.Event, written for this project.
package org.bukkit.event;

/** Something that happened on the server, passed to the listeners of its class by the plugin manager. */
public abstract class Event {
}
