// Stand-in for Minecraft's record net.minecraft.network.protocol.game.ServerboundContainerClosePacket, written for this project.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

/** The player closed the menu with this id. */
public record ServerboundContainerClosePacket(int containerId) implements Packet<PacketListener> {
}
