// Stand-in for Minecraft's class net.minecraft.world.entity.monster.Phantom, written for this project.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A phantom: size 0 to 64, saved as size. */
public class Phantom extends Mob {
    private int size;

    public Phantom(EntityType<?> type, Level level) {
        super(type, level);
    }

    public int getPhantomSize() { return size; }
    /**
     * This only clamps the size to 0-64; Minecraft's Phantom also grows its box and attack damage
     * with size.
     */
    public void setPhantomSize(int size) { this.size = Math.max(0, Math.min(64, size)); }

    @Override
    protected void readData(CompoundTag tag) {
        super.readData(tag);
        setPhantomSize(takeInt(tag, "size", 0));
    }

    @Override
    protected void writeData(CompoundTag tag) {
        super.writeData(tag);
        tag.putInt("size", size);
    }
}
