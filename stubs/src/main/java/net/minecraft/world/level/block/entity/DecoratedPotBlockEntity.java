// Stand-in for Minecraft's class net.minecraft.world.level.block.entity.DecoratedPotBlockEntity, written for this project.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;

/** A decorated pot: its sherds ("sherds") and one stored stack ("item"). */
public class DecoratedPotBlockEntity extends BlockEntity {
    private PotDecorations decorations = PotDecorations.EMPTY;

    public DecoratedPotBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.DECORATED_POT, pos, state);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        decorations = in.read("sherds", PotDecorations.CODEC).orElse(PotDecorations.EMPTY);
    }

    public PotDecorations getDecorations() {
        return decorations;
    }
}
