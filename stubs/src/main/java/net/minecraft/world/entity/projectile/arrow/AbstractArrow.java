// Stand-in for Minecraft's class net.minecraft.world.entity.projectile.arrow.AbstractArrow, written for this project.
package net.minecraft.world.entity.projectile.arrow;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** An arrow-like projectile: pickup mode is saved as the byte pickup. */
public abstract class AbstractArrow extends Entity {
    private Pickup pickup = Pickup.DISALLOWED;

    protected AbstractArrow(EntityType<?> type, Level level) {
        super(type, level);
    }

    public Pickup getPickup() { return pickup; }
    public void setPickup(Pickup pickup) { this.pickup = pickup; }

    @Override
    protected void readData(CompoundTag tag) {
        super.readData(tag);
        pickup = Pickup.byOrdinal(tag.getByteOr("pickup", (byte) 0));
        tag.remove("pickup");
    }

    @Override
    protected void writeData(CompoundTag tag) {
        super.writeData(tag);
        tag.putByte("pickup", (byte) pickup.ordinal());
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY;

        /** Written as the ordinal number; out-of-range numbers read as DISALLOWED. */
        public static final Codec<Pickup> LEGACY_CODEC = Codec.BYTE.xmap(b -> byOrdinal(b), p -> (byte) p.ordinal());

        public static Pickup byOrdinal(int ordinal) {
            return ordinal < 0 || ordinal >= values().length ? DISALLOWED : values()[ordinal];
        }
    }
}
