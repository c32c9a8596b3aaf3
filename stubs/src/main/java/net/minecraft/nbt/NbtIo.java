// Stand-in for Minecraft's class net.minecraft.nbt.NbtIo, written for this project.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Binary NBT files: a root compound written as id byte, name (modified UTF-8) and payload, in big
 * endian; the compressed forms wrap that in GZIP.
 */
public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return readCompressed(in, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        // The wrapping streams are never closed, so the caller's stream stays open after the read;
        // Minecraft's version closes it once reading ends.
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        return read(data, accounter);
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path)) {
            writeCompressed(tag, out);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(gzip));
        write(tag, data);
        data.flush();
        // The GZIP stream is finished but not closed, so the caller's stream stays open;
        // Minecraft's version closes it once the tag is written.
        gzip.finish();
    }

    public static CompoundTag read(DataInput in) throws IOException {
        return read(in, NbtAccounter.unlimitedHeap());
    }

    /** Reads a named root tag, which must be a compound. */
    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte id = in.readByte();
        if (id != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag, got id " + id);
        in.readUTF();
        return (CompoundTag) readPayload(in, id, accounter);
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        writePayload(tag, out);
    }

    private static Tag readPayload(DataInput in, byte id, NbtAccounter accounter) throws IOException {
        switch (id) {
            case Tag.TAG_END:
                return EndTag.INSTANCE;
            case Tag.TAG_BYTE:
                // Each number is charged only its payload bytes (1 to 8), while Minecraft charges
                // the size of the whole tag object, so a given quota admits more numeric tags in
                // this stub.
                accountBytes(accounter, 1);
                return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT:
                accountBytes(accounter, 2);
                return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT:
                accountBytes(accounter, 4);
                return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG:
                accountBytes(accounter, 8);
                return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT:
                accountBytes(accounter, 4);
                return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE:
                accountBytes(accounter, 8);
                return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING:
                return StringTag.valueOf(readString(in, accounter));
            case Tag.TAG_BYTE_ARRAY: {
                byte[] values = new byte[length(in, accounter, 1)];
                in.readFully(values);
                return new ByteArrayTag(values);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] values = new int[length(in, accounter, 4)];
                for (int i = 0; i < values.length; i++) values[i] = in.readInt();
                return new IntArrayTag(values);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] values = new long[length(in, accounter, 8)];
                for (int i = 0; i < values.length; i++) values[i] = in.readLong();
                return new LongArrayTag(values);
            }
            case Tag.TAG_LIST: {
                accounter.pushDepth();
                byte type = in.readByte();
                int size = length(in, accounter, 4);
                if (type == Tag.TAG_END && size > 0) throw new IOException("List of end tags with " + size + " elements");
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) {
                    Tag element = readPayload(in, type, accounter);
                    list.add(type == Tag.TAG_COMPOUND ? unwrap(element) : element);
                }
                accounter.popDepth();
                return list;
            }
            case Tag.TAG_COMPOUND: {
                accounter.pushDepth();
                accountBytes(accounter, 48);
                CompoundTag compound = new CompoundTag();
                for (byte type; (type = in.readByte()) != Tag.TAG_END; ) {
                    String key = readString(in, accounter);
                    accountBytes(accounter, 36);
                    compound.put(key, readPayload(in, type, accounter));
                }
                accounter.popDepth();
                return compound;
            }
            default:
                throw new IOException("Unknown tag id " + id);
        }
    }

    private static void accountBytes(NbtAccounter accounter, long bytes) {
        accounter.accountBytes(bytes);
    }

    private static String readString(DataInput in, NbtAccounter accounter) throws IOException {
        String text = in.readUTF();
        accounter.accountBytes(36 + 2L * text.length());
        return text;
    }

    private static int length(DataInput in, NbtAccounter accounter, int elementBytes) throws IOException {
        int size = in.readInt();
        if (size < 0) throw new IOException("Negative length " + size);
        accounter.accountBytes(24 + (long) elementBytes * size);
        return size;
    }

    /**
     * A list element stored as {"": value} stands for value itself: writePayload wraps so the
     * elements of a mixed list, and compounds of that very shape in a list of compounds.
     */
    private static Tag unwrap(Tag tag) {
        if (tag instanceof CompoundTag compound && compound.size() == 1 && compound.contains("")) {
            return compound.get("");
        }
        return tag;
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        switch (tag) {
            case EndTag end -> { }
            case ByteTag t -> out.writeByte(t.value());
            case ShortTag t -> out.writeShort(t.value());
            case IntTag t -> out.writeInt(t.value());
            case LongTag t -> out.writeLong(t.value());
            case FloatTag t -> out.writeFloat(t.value());
            case DoubleTag t -> out.writeDouble(t.value());
            case StringTag t -> out.writeUTF(t.value());
            case ByteArrayTag t -> {
                out.writeInt(t.size());
                out.write(t.getAsByteArray());
            }
            case IntArrayTag t -> {
                out.writeInt(t.size());
                for (int v : t.getAsIntArray()) out.writeInt(v);
            }
            case LongArrayTag t -> {
                out.writeInt(t.size());
                for (long v : t.getAsLongArray()) out.writeLong(v);
            }
            case ListTag list -> {
                byte type = list.elementType();
                if (type < 0) type = Tag.TAG_COMPOUND;
                out.writeByte(type);
                out.writeInt(list.size());
                for (Tag element : list) {
                    if (type == Tag.TAG_COMPOUND && (!(element instanceof CompoundTag plain)
                            || plain.size() == 1 && plain.contains(""))) {
                        CompoundTag wrapper = new CompoundTag();
                        wrapper.put("", element);
                        element = wrapper;
                    }
                    writePayload(element, out);
                }
            }
            case CompoundTag compound -> {
                for (String key : compound.keySet()) {
                    Tag value = compound.get(key);
                    out.writeByte(value.getId());
                    out.writeUTF(key);
                    writePayload(value, out);
                }
                out.writeByte(Tag.TAG_END);
            }
            default -> throw new IOException("Cannot write tag " + tag.getClass().getName());
        }
    }
}
