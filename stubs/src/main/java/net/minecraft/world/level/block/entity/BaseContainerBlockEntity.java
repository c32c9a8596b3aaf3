// Stand-in for Minecraft's class net.minecraft.world.level.block.entity.BaseContainerBlockEntity, written for this project.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A block entity holding item slots, saved as "Items": a list of stacks each with a "Slot" byte. */
public class BaseContainerBlockEntity extends BlockEntity implements Container {
    protected final List<ItemStack> items;

    public BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
        super(type, pos, state);
        this.items = Arrays.asList(new ItemStack[size]);
        for (int i = 0; i < size; i++) items.set(i, ItemStack.EMPTY);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.EMPTY);
        ListTag list = data.getListOrEmpty("Items");
        for (Tag entry : list) {
            if (!(entry instanceof CompoundTag row)) continue;
            int slot = row.getByteOr("Slot", (byte) 0) & 255;
            if (slot >= items.size()) continue;
            ItemStack stack = parse(in, row);
            if (stack != null) items.set(slot, stack);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        data.remove("Items");
        super.saveAdditional(out);
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (stack.isEmpty()) continue;
            CompoundTag row = new CompoundTag();
            row.putByte("Slot", (byte) i);
            ValueOutputHelper.encode(out, ItemStack.CODEC, stack).ifPresent(t -> { if (t instanceof CompoundTag c) row.merge(c); });
            list.add(row);
        }
        if (!list.isEmpty()) out.asTag().put("Items", list);
    }

    static ItemStack parse(ValueInput in, Tag tag) {
        var ops = in.lookup() == null ? NbtOps.INSTANCE : in.lookup().createSerializationContext(NbtOps.INSTANCE);
        return ItemStack.CODEC.parse(ops, tag).result().orElse(null);
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < items.size()) items.set(slot, stack);
    }

    public List<ItemStack> getItems() {
        return items;
    }

    /** Encodes with the output's registry context (shared by the container block entities). */
    static final class ValueOutputHelper {
        private ValueOutputHelper() {}

        static <T> java.util.Optional<Tag> encode(ValueOutput out, Codec<T> codec, T value) {
            out.store("\u0000", codec, value);
            Tag tag = out.asTag().remove("\u0000");
            return java.util.Optional.ofNullable(tag);
        }
    }
}
