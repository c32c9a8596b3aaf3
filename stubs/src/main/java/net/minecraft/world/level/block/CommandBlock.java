// Stand-in for Minecraft's class net.minecraft.world.level.block.CommandBlock, written for this project.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** An impulse, chain or repeating command block. */
public class CommandBlock extends Block implements GameMasterBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    public static final BooleanProperty CONDITIONAL = BlockStateProperties.CONDITIONAL;
    private final boolean automatic;

    /**
     * Unlike Minecraft's CommandBlock constructor, this one takes no BlockBehaviour.Properties
     * argument.
     */
    public CommandBlock(boolean automatic) {
        super(FACING, CONDITIONAL);
        this.automatic = automatic;
    }

    public boolean isAutomatic() {
        return automatic;
    }
}
