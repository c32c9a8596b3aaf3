// Stand-in for Minecraft's record net.minecraft.world.item.crafting.SingleRecipeInput, written for this project.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/** A recipe input of one stack (furnaces, campfires, stonecutters). */
public record SingleRecipeInput(ItemStack item) {
    public ItemStack getItem(int index) {
        if (index != 0) throw new IllegalArgumentException("No item for index " + index);
        return item;
    }

    public int size() {
        return 1;
    }
}
