// Stand-in for Minecraft's class net.minecraft.nbt.TagType, written for this project.
package net.minecraft.nbt;

/** The kind of a tag, named for display. */
public final class TagType {
    private static final String[] NAMES = {"END", "BYTE", "SHORT", "INT", "LONG", "FLOAT", "DOUBLE",
        "BYTE[]", "STRING", "LIST", "COMPOUND", "INT[]", "LONG[]"};
    private static final TagType[] TYPES = new TagType[NAMES.length];

    static {
        for (int i = 0; i < NAMES.length; i++) TYPES[i] = new TagType((byte) i, NAMES[i]);
    }

    private final byte id;
    private final String name;

    private TagType(byte id, String name) {
        this.id = id;
        this.name = name;
    }

    public static TagType of(byte id) {
        // An unknown id throws here, whereas the game's TagTypes.getType returns a placeholder
        // invalid type.
        if (id < 0 || id >= TYPES.length) throw new IllegalArgumentException("Unknown tag id " + id);
        return TYPES[id];
    }

    public byte getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
