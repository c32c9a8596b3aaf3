// Stand-in for Minecraft's class net.minecraft.world.entity.animal.equine.Llama, written for this project.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A llama: strength 1 to 5 (chest columns) and a colour variant 0 to 3. Saves Strength and Variant. */
public class Llama extends AbstractChestedHorse {
    private int strength = 3;
    private int variant;

    public Llama(EntityType<?> type, Level level) {
        super(type, level);
    }

    public int getStrength() { return strength; }

    /** The llama's colour, saved as Variant 0 to 3 in this order. */
    public enum Variant implements net.minecraft.util.StringRepresentable {
        CREAMY, WHITE, BROWN, GRAY;

        @Override
        public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
    }

    private void setStrength(int strength) { this.strength = Math.max(1, Math.min(5, strength)); }

    @Override
    public int getInventoryColumns() { return strength; }

    @Override
    protected void readData(CompoundTag tag) {
        super.readData(tag);
        setStrength(takeInt(tag, "Strength", strength));
        variant = Math.floorMod(takeInt(tag, "Variant", 0), 4);
    }

    @Override
    protected void writeData(CompoundTag tag) {
        super.writeData(tag);
        tag.putInt("Strength", strength);
        tag.putInt("Variant", variant);
    }
}
