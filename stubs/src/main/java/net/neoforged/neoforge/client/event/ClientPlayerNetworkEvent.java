// Stand-in for NeoForge's class net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent, written for this project.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** The local player's connection to a server, posted on the game bus. */
public abstract class ClientPlayerNetworkEvent extends Event {
    /** The local player leaves the server (disconnect, or the client stops). */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
