// Stand-in for Minecraft's interface net.minecraft.world.entity.vehicle.ContainerEntity, written for this project.
package net.minecraft.world.entity.vehicle;

import com.mojang.serialization.DynamicOps;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootTable;

/** An entity with an item container: slots, an unresolved loot table, and the NBT form of both (Items with Slot, LootTable). */
public interface ContainerEntity {
    int getContainerSize();

    ResourceKey<LootTable> getContainerLootTable();

    List<ItemStack> getItemStacks();

    default boolean canPlaceItem(int slot, ItemStack stack) { return true; }

    default int getMaxStackSize(ItemStack stack) { return Math.min(99, stack.getMaxStackSize()); }

    /** Reads and removes Items into the stacks (all emptied first). */
    static void readItems(CompoundTag tag, List<ItemStack> stacks, DynamicOps<Tag> ops) {
        for (int i = 0; i < stacks.size(); i++) stacks.set(i, ItemStack.EMPTY);
        var list = tag.getList("Items");
        tag.remove("Items");
        if (list.isEmpty()) return;
        for (Tag raw : list.get()) if (raw instanceof CompoundTag row) {
            int slot = row.getByteOr("Slot", (byte) -1) & 255;
            CompoundTag item = row.copy();
            item.remove("Slot");
            if (slot < stacks.size()) ItemStack.CODEC.parse(ops, item).result().ifPresent(stack -> stacks.set(slot, stack));
        }
    }

    /** Writes the non-empty stacks as Items, each with its Slot. */
    static void writeItems(CompoundTag tag, List<ItemStack> stacks, DynamicOps<Tag> ops) {
        ListTag list = new ListTag();
        for (int i = 0; i < stacks.size(); i++) {
            if (stacks.get(i).isEmpty()) continue;
            final int slot = i;
            ItemStack.CODEC.encodeStart(ops, stacks.get(i)).result().ifPresent(t -> {
                CompoundTag row = ((CompoundTag) t).copy();
                row.putByte("Slot", (byte) slot);
                list.add(row);
            });
        }
        tag.put("Items", list);
    }
}
