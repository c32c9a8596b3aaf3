// Stand-in for Minecraft's class net.minecraft.nbt.DoubleTag, written for this project.
package net.minecraft.nbt;

/** A double tag; SNBT form: the number followed by 'd'. */
public record DoubleTag(double value) implements NumericTag {
    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    @Override
    public byte getId() {
        return TAG_DOUBLE;
    }

    @Override
    public DoubleTag copy() {
        return this;
    }

    @Override
    public Double box() {
        return value;
    }

    @Override
    public String toString() {
        return Double.toString(value) + "d";
    }
}
