// Stand-in for NeoForge's class net.neoforged.neoforge.client.event.lifecycle.ClientStoppingEvent, written for this project.
package net.neoforged.neoforge.client.event.lifecycle;

import net.neoforged.bus.api.Event;

/** Posted on the game bus when the client begins to stop. */
public class ClientStoppingEvent extends Event {
}
