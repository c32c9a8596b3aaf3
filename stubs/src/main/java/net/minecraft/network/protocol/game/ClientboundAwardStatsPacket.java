// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundAwardStatsPacket, written for this project.
package net.minecraft.network.protocol.game;

import java.util.Map;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.stats.Stat;

/** Tells the client the values of the statistics given (a copy of the map). */
public record ClientboundAwardStatsPacket(Map<Stat<?>, Integer> stats) implements Packet<PacketListener> {
    public ClientboundAwardStatsPacket {
        stats = Map.copyOf(stats);
    }
}
