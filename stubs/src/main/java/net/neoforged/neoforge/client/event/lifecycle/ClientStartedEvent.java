// Stand-in for NeoForge's class net.neoforged.neoforge.client.event.lifecycle.ClientStartedEvent, written for this project.
package net.neoforged.neoforge.client.event.lifecycle;

import net.neoforged.bus.api.Event;

/** Posted on the game bus once the client has started. */
public class ClientStartedEvent extends Event {
}
