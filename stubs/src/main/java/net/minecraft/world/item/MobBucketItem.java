// Stand-in for Minecraft's class net.minecraft.world.item.MobBucketItem, written for this project.
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityType;

/** A bucket holding a mob; the mob type is its one EntityType field. */
public class MobBucketItem extends Item {
    private final EntityType<?> type;

    public MobBucketItem(EntityType<?> type, Properties properties) {
        super(properties);
        this.type = type;
    }
}
