// Stand-in for Minecraft's class net.minecraft.world.level.block.entity.JukeboxBlockEntity, written for this project.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A jukebox: one record ("RecordItem") and its play position ("ticks_since_song_started"). */
public class JukeboxBlockEntity extends BlockEntity implements Container {
    private ItemStack item = ItemStack.EMPTY;

    public JukeboxBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.JUKEBOX, pos, state);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        item = in.read("RecordItem", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        data.remove("RecordItem");
        super.saveAdditional(out);
        if (!item.isEmpty()) out.store("RecordItem", ItemStack.CODEC, item);
    }

    public ItemStack getTheItem() {
        return item;
    }

    /**
     * Only swaps the record and drops the saved play position, unlike Minecraft's, which also
     * starts or stops the song and marks the block changed.
     */
    public void setTheItem(ItemStack stack) {
        item = stack == null ? ItemStack.EMPTY : stack;
        data.remove("ticks_since_song_started");
    }

    @Override
    public int getContainerSize() {
        return 1;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot == 0 ? item : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot == 0) setTheItem(stack);
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    /** Only a playable record goes in, and only into an empty jukebox. */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot == 0 && item.isEmpty() && stack.has(DataComponents.JUKEBOX_PLAYABLE);
    }
}
