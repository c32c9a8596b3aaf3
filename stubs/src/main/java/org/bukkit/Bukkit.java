// Stand-in for Bukkit's class org.bukkit.Bukkit, written for this project.
package org.bukkit;

import net.minecraft.SharedConstants;
import org.jspecify.annotations.Nullable;

/** Static access to the running server. */
public final class Bukkit {
    private static volatile @Nullable Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        Server current = server;
        if (current == null) throw new IllegalStateException("No server is running");
        return current;
    }

    /** Sets the running server (done once by the server when it starts). */
    public static void setServer(Server running) {
        server = running;
    }

    /** The Minecraft version the server runs. */
    public static String getMinecraftVersion() {
        return SharedConstants.getCurrentVersion().name();
    }
}
