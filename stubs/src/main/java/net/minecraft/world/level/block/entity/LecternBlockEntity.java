// Stand-in for Minecraft's class net.minecraft.world.level.block.entity.LecternBlockEntity, written for this project.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A lectern: its book ("Book") and open page ("Page"). */
public class LecternBlockEntity extends BlockEntity {
    private ItemStack book = ItemStack.EMPTY;

    public LecternBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.LECTERN, pos, state);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        book = in.read("Book", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        data.remove("Book");
        super.saveAdditional(out);
        if (!book.isEmpty()) out.store("Book", ItemStack.CODEC, book);
    }

    public ItemStack getBook() {
        return book;
    }

    /**
     * Keeps the saved page unless the book is empty, unlike Minecraft's, which resets the page to
     * 0 and counts the pages.
     */
    public void setBook(ItemStack book) {
        this.book = book == null ? ItemStack.EMPTY : book;
        if (this.book.isEmpty()) data.remove("Page");
    }

    public boolean hasBook() {
        return !book.isEmpty();
    }
}
