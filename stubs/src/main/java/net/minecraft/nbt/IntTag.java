// Stand-in for Minecraft's class net.minecraft.nbt.IntTag, written for this project.
package net.minecraft.nbt;

/** An int tag; SNBT form: the bare number. */
public record IntTag(int value) implements NumericTag {
    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    @Override
    public byte getId() {
        return TAG_INT;
    }

    @Override
    public IntTag copy() {
        return this;
    }

    @Override
    public Integer box() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
