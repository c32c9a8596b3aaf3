// Stand-in for Minecraft's class net.minecraft.world.level.block.entity.StructureBlockEntity, written for this project.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.StructureMode;

public class StructureBlockEntity extends BlockEntity {
    public StructureBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.STRUCTURE_BLOCK, pos, state);
    }

    /** The saved "mode", else DATA. */
    public StructureMode getMode() {
        // An unsaved mode gives DATA here; Minecraft starts from the block state's mode.
        String mode = data.getStringOr("mode", "DATA");
        try {
            return StructureMode.valueOf(mode);
        } catch (IllegalArgumentException e) {
            return StructureMode.DATA;
        }
    }
}
