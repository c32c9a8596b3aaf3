// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket, written for this project.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/** Tells the client the new contents of one player inventory slot (0..40). */
public record ClientboundSetPlayerInventoryPacket(int slot, ItemStack contents) implements Packet<PacketListener> {
}
