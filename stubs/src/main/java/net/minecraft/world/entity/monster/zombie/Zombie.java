// Stand-in for Minecraft's class net.minecraft.world.entity.monster.zombie.Zombie, written for this project.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A zombie: IsBaby, CanBreakDoors and DrownedConversionTime are saved. */
public class Zombie extends Mob {
    private boolean baby, canBreakDoors;
    private int drownedConversionTime = -1;

    public Zombie(EntityType<?> type, Level level) {
        super(type, level);
    }

    public boolean isBaby() { return baby; }
    /**
     * This only stores the flag; Minecraft's Zombie also adds or removes the baby speed bonus.
     */
    public void setBaby(boolean baby) { this.baby = baby; }
    public boolean canBreakDoors() { return canBreakDoors; }
    public void setCanBreakDoors(boolean canBreakDoors) { this.canBreakDoors = canBreakDoors; }

    @Override
    protected void readData(CompoundTag tag) {
        super.readData(tag);
        baby = takeBoolean(tag, "IsBaby", false);
        canBreakDoors = takeBoolean(tag, "CanBreakDoors", false);
        drownedConversionTime = takeInt(tag, "DrownedConversionTime", -1);
    }

    @Override
    protected void writeData(CompoundTag tag) {
        super.writeData(tag);
        tag.putBoolean("IsBaby", baby);
        tag.putBoolean("CanBreakDoors", canBreakDoors);
        tag.putInt("DrownedConversionTime", drownedConversionTime);
    }
}
