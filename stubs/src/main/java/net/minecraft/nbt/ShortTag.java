// Stand-in for Minecraft's class net.minecraft.nbt.ShortTag, written for this project.
package net.minecraft.nbt;

/** A short tag; SNBT form: the number followed by 's'. */
public record ShortTag(short value) implements NumericTag {
    public static ShortTag valueOf(short value) {
        return new ShortTag(value);
    }

    @Override
    public byte getId() {
        return TAG_SHORT;
    }

    @Override
    public ShortTag copy() {
        return this;
    }

    @Override
    public Short box() {
        return value;
    }

    @Override
    public String toString() {
        return value + "s";
    }
}
