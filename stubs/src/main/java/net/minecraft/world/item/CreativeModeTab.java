// Stand-in for Minecraft's class net.minecraft.world.item.CreativeModeTab, written for this project.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A creative inventory tab: a list of display stacks. */
public class CreativeModeTab {
    private final List<ItemStack> displayItems = new ArrayList<>();

    public Collection<ItemStack> getDisplayItems() {
        return displayItems;
    }

    /** Replaces the tab's stacks (CreativeModeTabs rebuilds the vanilla tabs this way). */
    void replaceDisplayItems(Collection<ItemStack> items) {
        displayItems.clear();
        displayItems.addAll(items);
    }

    public boolean contains(ItemStack stack) {
        for (ItemStack item : displayItems) if (ItemStack.isSameItemSameComponents(item, stack)) return true;
        return false;
    }
}
