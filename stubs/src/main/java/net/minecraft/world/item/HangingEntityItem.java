// Stand-in for Minecraft's class net.minecraft.world.item.HangingEntityItem, written for this project.
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityType;

/** An item that places a hanging entity (painting, item frame); the type is kept in a private field. */
public class HangingEntityItem extends Item {
    private final EntityType<?> type;

    public HangingEntityItem(EntityType<?> type, Properties properties) {
        super(properties);
        this.type = type;
    }
}
