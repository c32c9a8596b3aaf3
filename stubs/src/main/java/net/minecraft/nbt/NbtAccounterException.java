// Stand-in for Minecraft's class net.minecraft.nbt.NbtAccounterException, written for this project.
package net.minecraft.nbt;

/** Thrown when reading NBT goes over the size or nesting limit of its NbtAccounter. */
public class NbtAccounterException extends RuntimeException {
    public NbtAccounterException(String message) {
        super(message);
    }
}
