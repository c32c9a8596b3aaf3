// Stand-in for Minecraft's class net.minecraft.world.item.ItemFrameItem, written for this project.
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityType;

/** An item frame or glow item frame item. */
public class ItemFrameItem extends HangingEntityItem {
    public ItemFrameItem(EntityType<?> type, Properties properties) {
        super(type, properties);
    }
}
