// Stand-in for Minecraft's class net.minecraft.client.multiplayer.SessionSearchTrees, written for this project.
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

/** The creative search indexes of a session; here only the stacks they were last built from. */
public class SessionSearchTrees {
    private List<ItemStack> tooltipItems = List.of();
    private List<ItemStack> tagItems = List.of();

    public void updateCreativeTooltips(HolderLookup.Provider registries, List<ItemStack> items) {
        tooltipItems = List.copyOf(items);
    }

    public void updateCreativeTags(List<ItemStack> items) {
        tagItems = List.copyOf(items);
    }

    public List<ItemStack> tooltipItems() {
        return tooltipItems;
    }

    public List<ItemStack> tagItems() {
        return tagItems;
    }
}
