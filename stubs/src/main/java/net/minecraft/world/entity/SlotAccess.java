// Stand-in for Minecraft's interface net.minecraft.world.entity.SlotAccess, written for this project.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

/** A readable and writable item slot. */
public interface SlotAccess {
    SlotAccess NULL = new SlotAccess() {
        @Override public ItemStack get() { return ItemStack.EMPTY; }
        @Override public boolean set(ItemStack stack) { return false; }
    };

    ItemStack get();

    boolean set(ItemStack stack);
}
