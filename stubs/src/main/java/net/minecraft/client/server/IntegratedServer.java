// Stand-in for Minecraft's class net.minecraft.client.server.IntegratedServer, written for this project.
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;

/** The server of a single-player world, run inside the client. */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldRoot, RegistryAccess.Frozen registryAccess) {
        super(worldRoot, registryAccess);
    }
}
