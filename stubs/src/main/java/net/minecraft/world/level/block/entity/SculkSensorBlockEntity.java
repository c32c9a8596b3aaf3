// Stand-in for Minecraft's class net.minecraft.world.level.block.entity.SculkSensorBlockEntity, written for this project.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds none of Minecraft's vibration listener or vibration state.
 */
public class SculkSensorBlockEntity extends BlockEntity {
    public SculkSensorBlockEntity(BlockPos pos, BlockState state) {
        this(BlockEntityType.SCULK_SENSOR, pos, state);
    }

    public SculkSensorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
