// Stand-in for Bukkit's interface org.bukkit.scheduler.BukkitScheduler, written for this project.
package org.bukkit.scheduler;

import net.minecraft.server.MinecraftServer;
import org.bukkit.plugin.Plugin;

/** Runs plugin tasks on the server's main thread: a task is queued on the server and runs with its next tasks. */
public class BukkitScheduler {
    private final MinecraftServer server;

    public BukkitScheduler(MinecraftServer server) {
        this.server = server;
    }

    public void runTask(Plugin plugin, Runnable task) {
        server.execute(task);
    }
}
