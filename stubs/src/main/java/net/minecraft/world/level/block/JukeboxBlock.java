// Stand-in for Minecraft's class net.minecraft.world.level.block.JukeboxBlock, written for this project.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class JukeboxBlock extends Block {
    public static final BooleanProperty HAS_RECORD = BlockStateProperties.HAS_RECORD;

    public JukeboxBlock() {
        super(HAS_RECORD);
    }
}
