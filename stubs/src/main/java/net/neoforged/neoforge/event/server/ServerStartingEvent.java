// Stand-in for NeoForge's class net.neoforged.neoforge.event.server.ServerStartingEvent, written for this project.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** The server is about to accept players. */
public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
