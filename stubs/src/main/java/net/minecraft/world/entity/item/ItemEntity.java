// Stand-in for Minecraft's class net.minecraft.world.entity.item.ItemEntity, written for this project.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A dropped item: Item, Age and PickupDelay are saved. */
public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;

    public ItemEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack item) { this.item = item; }

    @Override
    protected void readData(CompoundTag tag) {
        super.readData(tag);
        age = tag.getShortOr("Age", (short) 0); tag.remove("Age");
        pickupDelay = tag.getShortOr("PickupDelay", (short) 0); tag.remove("PickupDelay");
        var saved = tag.remove("Item");
        // An empty or unreadable Item leaves an empty stack; Minecraft's ItemEntity discards
        // itself when it loads an empty item.
        item = saved == null ? ItemStack.EMPTY : ItemStack.OPTIONAL_CODEC.parse(nbtOps(), saved).result().orElse(ItemStack.EMPTY);
    }

    @Override
    protected void writeData(CompoundTag tag) {
        super.writeData(tag);
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        if (!item.isEmpty()) ItemStack.CODEC.encodeStart(nbtOps(), item).result().ifPresent(t -> tag.put("Item", t));
    }
}
