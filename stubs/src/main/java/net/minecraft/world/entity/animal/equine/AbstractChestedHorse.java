// Stand-in for Minecraft's class net.minecraft.world.entity.animal.equine.AbstractChestedHorse, written for this project.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A horse-like animal that can carry a chest (donkey, mule, llama). Saves ChestedHorse; Items stay as loaded. */
public abstract class AbstractChestedHorse extends AbstractHorse {
    private boolean chest;

    protected AbstractChestedHorse(EntityType<?> type, Level level) {
        super(type, level);
    }

    public boolean hasChest() { return chest; }
    public void setChest(boolean chest) { this.chest = chest; }

    /** Chest columns: 3 rows of 5 for donkeys and mules. */
    public int getInventoryColumns() { return 5; }

    @Override
    public int getInventorySize() { return chest ? 1 + 3 * getInventoryColumns() : super.getInventorySize(); }

    @Override
    protected void readData(CompoundTag tag) {
        super.readData(tag);
        chest = takeBoolean(tag, "ChestedHorse", false);
    }

    @Override
    protected void writeData(CompoundTag tag) {
        super.writeData(tag);
        tag.putBoolean("ChestedHorse", chest);
    }
}
