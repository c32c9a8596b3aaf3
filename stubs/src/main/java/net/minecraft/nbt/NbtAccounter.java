// Stand-in for Minecraft's class net.minecraft.nbt.NbtAccounter, written for this project.
package net.minecraft.nbt;

/** Counts the bytes and nesting depth of NBT being read and stops the read past its limits. */
public class NbtAccounter {
    private static final int DEFAULT_MAX_DEPTH = 512;

    private final long quota;
    private final int maxDepth;
    private long used;
    private int depth;

    public NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota, DEFAULT_MAX_DEPTH);
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE, DEFAULT_MAX_DEPTH);
    }

    public void accountBytes(long bytes) {
        if (bytes < 0) throw new IllegalArgumentException("Negative byte count " + bytes);
        used += bytes;
        if (used < 0 || used > quota) {
            throw new NbtAccounterException("Tried to read NBT tag that was too big; tried to allocate: "
                + used + " bytes where max allowed: " + quota);
        }
    }

    public void pushDepth() {
        if (++depth > maxDepth) {
            throw new NbtAccounterException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
        }
    }

    public void popDepth() {
        // Underflow here throws IllegalStateException after depth has already dropped to -1,
        // whereas Minecraft throws NbtAccounterException and leaves the depth at zero.
        if (--depth < 0) throw new IllegalStateException("NBT depth went below zero");
    }

    public long getUsage() {
        return used;
    }
}
