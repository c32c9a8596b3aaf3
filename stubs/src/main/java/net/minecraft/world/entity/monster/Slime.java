// Stand-in for Minecraft's class net.minecraft.world.entity.monster.Slime, written for this project.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;

/** A slime: size 1 to 127, saved as Size = size - 1; its box grows with size. */
public class Slime extends Mob {
    public static final int MAX_SIZE = 127;
    private int size = 1;

    public Slime(EntityType<?> type, Level level) {
        super(type, level);
    }

    public int getSize() { return size; }

    /**
     * Unlike Minecraft's Slime, this does not set max health (size squared), movement speed,
     * attack damage or experience reward from the size.
     */
    public void setSize(int size, boolean resetHealth) {
        this.size = Math.max(1, Math.min(MAX_SIZE, size));
        refreshDimensions();
        if (resetHealth) setHealth(getMaxHealth());
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) { return super.getDimensions(pose).scale(size); }

    @Override
    protected void readData(CompoundTag tag) {
        super.readData(tag);
        setSize(takeInt(tag, "Size", 0) + 1, false);
    }

    @Override
    protected void writeData(CompoundTag tag) {
        super.writeData(tag);
        tag.putInt("Size", size - 1);
    }
}
