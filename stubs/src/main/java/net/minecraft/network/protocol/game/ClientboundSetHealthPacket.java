// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetHealthPacket, written for this project.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

/** Tells the client the player's health, food level and saturation. */
public record ClientboundSetHealthPacket(float health, int food, float saturation) implements Packet<PacketListener> {
}
