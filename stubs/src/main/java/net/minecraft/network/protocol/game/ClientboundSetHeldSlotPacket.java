// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket, written for this project.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

/** Tells the client which hotbar slot is selected. */
public record ClientboundSetHeldSlotPacket(int slot) implements Packet<PacketListener> {
}
