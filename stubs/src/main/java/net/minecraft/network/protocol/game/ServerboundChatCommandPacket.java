// Stand-in for Minecraft's record net.minecraft.network.protocol.game.ServerboundChatCommandPacket, written for this project.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

/** A command typed by the player, without the leading slash. */
public record ServerboundChatCommandPacket(String command) implements Packet<PacketListener> {
}
