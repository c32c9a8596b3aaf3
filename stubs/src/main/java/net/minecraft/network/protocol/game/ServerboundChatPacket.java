// Stand-in for Minecraft's record net.minecraft.network.protocol.game.ServerboundChatPacket, written for this project.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

/** A chat message from the player. */
public record ServerboundChatPacket(String message) implements Packet<PacketListener> {
}
