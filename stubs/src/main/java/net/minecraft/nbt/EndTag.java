// Stand-in for Minecraft's class net.minecraft.nbt.EndTag, written for this project.
package net.minecraft.nbt;

/** The "no value" tag; only ever one instance. */
public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {
    }

    @Override
    public byte getId() {
        return TAG_END;
    }

    @Override
    public EndTag copy() {
        return this;
    }

    @Override
    public String toString() {
        return "END";
    }
}
