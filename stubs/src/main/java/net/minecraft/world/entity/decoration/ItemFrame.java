// Stand-in for Minecraft's class net.minecraft.world.entity.decoration.ItemFrame, written for this project.
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An item frame: its item (Item) is saved; other keys stay as loaded. */
public class ItemFrame extends Entity {
    private ItemStack item = ItemStack.EMPTY;

    public ItemFrame(EntityType<?> type, Level level) {
        super(type, level);
    }

    public ItemStack getItem() { return item; }
    /**
     * Stores the stack as given; Minecraft's ItemFrame keeps a one-item copy and updates
     * neighbouring comparators.
     */
    public void setItem(ItemStack item) { this.item = item; }

    @Override
    public SlotAccess getSlot(int slot) {
        return slot != 0 ? SlotAccess.NULL : new SlotAccess() {
            @Override public ItemStack get() { return item; }
            @Override public boolean set(ItemStack stack) { item = stack; return true; }
        };
    }

    @Override
    protected void readData(CompoundTag tag) {
        super.readData(tag);
        var saved = tag.remove("Item");
        item = saved == null ? ItemStack.EMPTY : ItemStack.OPTIONAL_CODEC.parse(nbtOps(), saved).result().orElse(ItemStack.EMPTY);
    }

    @Override
    protected void writeData(CompoundTag tag) {
        super.writeData(tag);
        if (!item.isEmpty()) ItemStack.CODEC.encodeStart(nbtOps(), item).result().ifPresent(t -> tag.put("Item", t));
    }
}
