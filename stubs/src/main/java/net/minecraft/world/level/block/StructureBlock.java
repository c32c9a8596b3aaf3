// Stand-in for Minecraft's class net.minecraft.world.level.block.StructureBlock, written for this project.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.StructureMode;

public class StructureBlock extends Block implements GameMasterBlock {
    public static final EnumProperty<StructureMode> MODE = BlockStateProperties.STRUCTUREBLOCK_MODE;

    /**
     * Minecraft's StructureBlock constructor takes BlockBehaviour.Properties; this one takes none.
     */
    public StructureBlock() {
        super(MODE);
    }
}
