// Stand-in for NeoForge's class net.neoforged.neoforge.event.server.ServerStoppedEvent, written for this project.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** The server has stopped. */
public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
