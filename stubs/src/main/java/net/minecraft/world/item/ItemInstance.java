// Stand-in for Minecraft's interface net.minecraft.world.item.ItemInstance, written for this project.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentType;

/** What item stacks and stack templates share: an item, a count and component values. */
public interface ItemInstance {
    Item getItem();

    int getCount();

    <T> T get(DataComponentType<? extends T> type);

    int getMaxStackSize();

    default boolean is(Item item) {
        return getItem() == item;
    }
}
