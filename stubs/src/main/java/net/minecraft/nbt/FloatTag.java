// Stand-in for Minecraft's class net.minecraft.nbt.FloatTag, written for this project.
package net.minecraft.nbt;

/** A float tag; SNBT form: the number followed by 'f'. */
public record FloatTag(float value) implements NumericTag {
    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
    }

    @Override
    public byte getId() {
        return TAG_FLOAT;
    }

    @Override
    public FloatTag copy() {
        return this;
    }

    @Override
    public Float box() {
        return value;
    }

    @Override
    public String toString() {
        return Float.toString(value) + "f";
    }
}
