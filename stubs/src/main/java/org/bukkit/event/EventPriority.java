// Stand-in for Bukkit's enum org.bukkit.event.EventPriority, written for this project.
package org.bukkit.event;

/** The order handlers run in, first to last; MONITOR handlers only look at the outcome. */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
