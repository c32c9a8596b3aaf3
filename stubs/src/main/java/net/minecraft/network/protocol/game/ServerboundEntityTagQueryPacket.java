// Stand-in for Minecraft's record net.minecraft.network.protocol.game.ServerboundEntityTagQueryPacket, written for this project.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

/** Asks the server for an entity's saved data; the answer carries the same transaction id. */
public record ServerboundEntityTagQueryPacket(int transactionId, int entityId) implements Packet<PacketListener> {
}
