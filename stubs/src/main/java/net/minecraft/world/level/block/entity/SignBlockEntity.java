// Stand-in for Minecraft's class net.minecraft.world.level.block.entity.SignBlockEntity, written for this project.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;

/** A sign: its front and back text ("front_text", "back_text") and whether it is waxed. */
public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();

    public SignBlockEntity(BlockPos pos, BlockState state) {
        this(BlockEntityType.SIGN, pos, state);
    }

    public SignBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        frontText = in.read("front_text", SignText.DIRECT_CODEC).orElseGet(SignText::new);
        backText = in.read("back_text", SignText.DIRECT_CODEC).orElseGet(SignText::new);
    }

    public SignText getFrontText() {
        return frontText;
    }

    public SignText getBackText() {
        return backText;
    }

    public boolean isWaxed() {
        return data.getBooleanOr("is_waxed", false);
    }
}
