// Stand-in for Minecraft's class net.minecraft.world.entity.monster.Creeper, written for this project.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A creeper: powered, Fuse, ExplosionRadius and ignited are saved. */
public class Creeper extends Mob {
    private boolean powered, ignited;
    private int fuse = 30;
    private int explosionRadius = 3;

    public Creeper(EntityType<?> type, Level level) {
        super(type, level);
    }

    public boolean isPowered() { return powered; }

    @Override
    protected void readData(CompoundTag tag) {
        super.readData(tag);
        powered = takeBoolean(tag, "powered", false);
        fuse = tag.getShortOr("Fuse", (short) fuse); tag.remove("Fuse");
        explosionRadius = tag.getByteOr("ExplosionRadius", (byte) explosionRadius); tag.remove("ExplosionRadius");
        ignited = takeBoolean(tag, "ignited", false);
    }

    @Override
    protected void writeData(CompoundTag tag) {
        super.writeData(tag);
        if (powered) tag.putBoolean("powered", true);
        tag.putShort("Fuse", (short) fuse);
        tag.putByte("ExplosionRadius", (byte) explosionRadius);
        tag.putBoolean("ignited", ignited);
    }
}
