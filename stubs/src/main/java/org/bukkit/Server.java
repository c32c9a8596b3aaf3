// Stand-in for Bukkit's interface org.bukkit.Server, written for this project.
package org.bukkit;

import net.minecraft.server.MinecraftServer;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The Bukkit view of a Minecraft server: its plugin messenger, scheduler and plugin manager. Here a plain class over
 * the server it wraps; its main thread is the server's thread.
 */
public class Server {
    private final MinecraftServer handle;
    private final Messenger messenger = new Messenger();
    private final BukkitScheduler scheduler;
    private final PluginManager pluginManager = new PluginManager();

    public Server(MinecraftServer handle) {
        this.handle = handle;
        this.scheduler = new BukkitScheduler(handle);
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public boolean isPrimaryThread() {
        return handle.isSameThread();
    }

    public MinecraftServer getHandle() {
        return handle;
    }
}
