// Stand-in for Minecraft's class net.minecraft.stats.ServerStatsCounter, written for this project.
package net.minecraft.stats;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.network.protocol.game.ClientboundAwardStatsPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * One player's statistics: plain counters by stat name and by {@link Stat}. Changed stats are remembered until
 * {@link #sendStats} sends them to the player. Nothing is read from or written to the file.
 */
public class ServerStatsCounter {
    private final MinecraftServer server;
    private final Path file;
    private final Map<String, Integer> values = new HashMap<>();
    private final Map<Stat<?>, Integer> stats = new HashMap<>();
    private final Set<Stat<?>> dirty = new LinkedHashSet<>();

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

    public int getValue(Stat<?> stat) {
        return stats.getOrDefault(stat, 0);
    }

    public void setValue(Player player, Stat<?> stat, int value) {
        stats.put(stat, value);
        dirty.add(stat);
    }

    /** Sends the changed stats to the player's connection (if any) and forgets that they changed. */
    public void sendStats(ServerPlayer player) {
        Map<Stat<?>, Integer> changed = new HashMap<>();
        for (Stat<?> stat : dirty) changed.put(stat, getValue(stat));
        dirty.clear();
        if (player.connection != null) player.connection.send(new ClientboundAwardStatsPacket(changed));
    }
}
