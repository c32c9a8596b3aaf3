// Stand-in for Minecraft's class net.minecraft.world.level.block.LecternBlock, written for this project.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class LecternBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    public static final BooleanProperty HAS_BOOK = BlockStateProperties.HAS_BOOK;

    /**
     * Unlike Minecraft's LecternBlock constructor, this one takes no BlockBehaviour.Properties
     * argument.
     */
    public LecternBlock() {
        super(FACING, POWERED, HAS_BOOK);
    }
}
