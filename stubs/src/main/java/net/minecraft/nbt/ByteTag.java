// Stand-in for Minecraft's class net.minecraft.nbt.ByteTag, written for this project.
package net.minecraft.nbt;

/** A byte tag; SNBT form: the number followed by 'b'. */
public record ByteTag(byte value) implements NumericTag {
    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);

    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    public static ByteTag valueOf(boolean value) {
        return value ? ONE : ZERO;
    }

    @Override
    public byte getId() {
        return TAG_BYTE;
    }

    @Override
    public ByteTag copy() {
        return this;
    }

    @Override
    public Byte box() {
        return value;
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
