// Stand-in for Minecraft's class net.minecraft.world.level.block.ChiseledBookShelfBlock, written for this project.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** A chiseled bookshelf: six slots, each shown as occupied or not in its state. */
public class ChiseledBookShelfBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final List<BooleanProperty> SLOT_OCCUPIED_PROPERTIES = List.of(
            BlockStateProperties.CHISELED_BOOKSHELF_SLOT_0_OCCUPIED, BlockStateProperties.CHISELED_BOOKSHELF_SLOT_1_OCCUPIED,
            BlockStateProperties.CHISELED_BOOKSHELF_SLOT_2_OCCUPIED, BlockStateProperties.CHISELED_BOOKSHELF_SLOT_3_OCCUPIED,
            BlockStateProperties.CHISELED_BOOKSHELF_SLOT_4_OCCUPIED, BlockStateProperties.CHISELED_BOOKSHELF_SLOT_5_OCCUPIED);

    /**
     * The constructor takes no block properties and the block has no use behaviour. Minecraft's
     * block takes its properties and puts books into or takes them out of slots when used.
     */
    public ChiseledBookShelfBlock() {
        super(FACING, SLOT_OCCUPIED_PROPERTIES.get(0), SLOT_OCCUPIED_PROPERTIES.get(1), SLOT_OCCUPIED_PROPERTIES.get(2),
                SLOT_OCCUPIED_PROPERTIES.get(3), SLOT_OCCUPIED_PROPERTIES.get(4), SLOT_OCCUPIED_PROPERTIES.get(5));
    }
}
