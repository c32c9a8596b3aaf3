// Stand-in for Minecraft's record net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket, written for this project.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/** A creative-mode player puts a stack into a slot of their inventory menu (slot numbers of the menu). */
public record ServerboundSetCreativeModeSlotPacket(int slotNum, ItemStack itemStack) implements Packet<PacketListener> {
}
