// Stand-in for Paper's class io.papermc.paper.event.server.ServerResourcesReloadedEvent, written for this project.
package io.papermc.paper.event.server;

import org.bukkit.event.Event;

/** The server's data packs were reloaded. */
public class ServerResourcesReloadedEvent extends Event {
}
