// Stand-in for Minecraft's class net.minecraft.world.level.block.ShulkerBoxBlock, written for this project.
package net.minecraft.world.level.block;

import net.minecraft.world.item.DyeColor;

/** A shulker box, optionally dyed. */
public class ShulkerBoxBlock extends Block {
    private final DyeColor color;

    public ShulkerBoxBlock(DyeColor color) {
        this.color = color;
    }

    public DyeColor getColor() {
        return color;
    }
}
