// Stand-in for Minecraft's class net.minecraft.world.item.BlockItem, written for this project.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** An item that places a block. */
public class BlockItem extends Item {
    private final Block block;

    /** Named as its block is ("block.minecraft.NAME"), as the game registers its block items. */
    public BlockItem(Block block, Properties properties) {
        super(properties.useBlockDescriptionPrefix());
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public boolean canFitInsideContainerItems() {
        return !(block instanceof net.minecraft.world.level.block.ShulkerBoxBlock);
    }
}
