// Stand-in for Minecraft's class net.minecraft.nbt.LongTag, written for this project.
package net.minecraft.nbt;

/** A long tag; SNBT form: the number followed by 'L'. */
public record LongTag(long value) implements NumericTag {
    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    @Override
    public byte getId() {
        return TAG_LONG;
    }

    @Override
    public LongTag copy() {
        return this;
    }

    @Override
    public Long box() {
        return value;
    }

    @Override
    public String toString() {
        return value + "L";
    }
}
