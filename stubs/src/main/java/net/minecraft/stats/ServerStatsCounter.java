// Stand-in for Minecraft's class net.minecraft.stats.ServerStatsCounter, written for this project.
package net.minecraft.stats;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

/** One player's statistics file: plain counters by stat name. Nothing is read or written. */
public class ServerStatsCounter {
    private final MinecraftServer server;
    private final Path file;
    private final Map<String, Integer> values = new HashMap<>();

    public ServerStatsCounter(MinecraftServer server, Path file) {
        this.server = server;
        this.file = file;
    }

    public Path file() {
        return file;
    }

    public int getValue(String stat) {
        return values.getOrDefault(stat, 0);
    }

    public void setValue(String stat, int value) {
        values.put(stat, value);
    }
}
