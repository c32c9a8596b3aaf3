// Stand-in for Minecraft's class net.minecraft.world.item.BlockItem, written for this project.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** An item that places a block. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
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
