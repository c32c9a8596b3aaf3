// Stand-in for Minecraft's class net.minecraft.world.entity.vehicle.minecart.AbstractMinecart, written for this project.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.level.Level;

/** A minecart: its display block (DisplayState stays as loaded) and DisplayOffset, saved only when a custom display is set. */
public abstract class AbstractMinecart extends VehicleEntity {
    private Integer displayOffset;

    protected AbstractMinecart(EntityType<?> type, Level level) {
        super(type, level);
    }

    public int getDefaultDisplayOffset() { return 6; }
    public int getDisplayOffset() { return displayOffset == null ? getDefaultDisplayOffset() : displayOffset; }
    public void setDisplayOffset(int offset) { displayOffset = offset; }

    @Override
    protected void readData(CompoundTag tag) {
        super.readData(tag);
        displayOffset = tag.getInt("DisplayOffset").orElse(null);
        tag.remove("DisplayOffset");
    }

    @Override
    protected void writeData(CompoundTag tag) {
        super.writeData(tag);
        if (displayOffset != null) tag.putInt("DisplayOffset", displayOffset);
    }
}
