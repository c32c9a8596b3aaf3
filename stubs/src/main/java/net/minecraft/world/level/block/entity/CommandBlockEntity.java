// Stand-in for Minecraft's class net.minecraft.world.level.block.entity.CommandBlockEntity, written for this project.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

public class CommandBlockEntity extends BlockEntity {
    public CommandBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.COMMAND_BLOCK, pos, state);
    }

    /** The mode follows the block: chain is SEQUENCE, repeating AUTO, plain REDSTONE. */
    public Mode getMode() {
        String path = BuiltInRegistries.BLOCK.getKey(getBlockState().getBlock()).getPath();
        return path.equals("chain_command_block") ? Mode.SEQUENCE : path.equals("repeating_command_block") ? Mode.AUTO : Mode.REDSTONE;
    }

    public enum Mode {
        SEQUENCE,
        AUTO,
        REDSTONE
    }
}
