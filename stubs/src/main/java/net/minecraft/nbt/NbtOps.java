// Stand-in for Minecraft's class net.minecraft.nbt.NbtOps, written for this project.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/** Lets codecs read and write NBT tags. Never changes a tag it is given; merges return new tags. */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag emptyMap() {
        return new CompoundTag();
    }

    @Override
    public Tag emptyList() {
        return new ListTag();
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        return switch (input) {
            case EndTag end -> outOps.empty();
            case ByteTag t -> outOps.createByte(t.value());
            case ShortTag t -> outOps.createShort(t.value());
            case IntTag t -> outOps.createInt(t.value());
            case LongTag t -> outOps.createLong(t.value());
            case FloatTag t -> outOps.createFloat(t.value());
            case DoubleTag t -> outOps.createDouble(t.value());
            case StringTag t -> outOps.createString(t.value());
            case ByteArrayTag t -> outOps.createByteList(ByteBuffer.wrap(t.getAsByteArray().clone()));
            case IntArrayTag t -> outOps.createIntList(IntStream.of(t.getAsIntArray()));
            case LongArrayTag t -> outOps.createLongList(LongStream.of(t.getAsLongArray()));
            case ListTag t -> convertList(outOps, t);
            case CompoundTag t -> convertMap(outOps, t);
            default -> throw new IllegalArgumentException("Unknown tag " + input.getClass().getName());
        };
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag number
            ? DataResult.success(number.box())
            : DataResult.error(() -> "Not a number: " + input);
    }

    /** Keeps the boxed type; other numbers become an int, a long or a double by their value. */
    @Override
    public Tag createNumeric(Number number) {
        // Minecraft's NbtOps turns every Number into a DoubleTag, but this stub keeps each boxed
        // primitive as its own tag type and makes other whole numbers int or long tags: a
        // BigInteger of 2^40 has bitLength 41, so it becomes a LongTag, while a BigDecimal of 1.5
        // fails toBigIntegerExact and becomes a DoubleTag.
        return switch (number) {
            case Byte b -> ByteTag.valueOf(b);
            case Short s -> ShortTag.valueOf(s);
            case Integer i -> IntTag.valueOf(i);
            case Long l -> LongTag.valueOf(l);
            case Float f -> FloatTag.valueOf(f);
            case Double d -> DoubleTag.valueOf(d);
            default -> {
                try {
                    BigInteger whole = new BigDecimal(number.toString()).toBigIntegerExact();
                    if (whole.bitLength() < 32) yield IntTag.valueOf(whole.intValue());
                    if (whole.bitLength() < 64) yield LongTag.valueOf(whole.longValue());
                } catch (ArithmeticException | NumberFormatException notWhole) {
                    // not a whole number that fits: a double
                }
                yield DoubleTag.valueOf(number.doubleValue());
            }
        };
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(Tag input) {
        return input instanceof NumericTag number
            ? DataResult.success(number.byteValue() != 0)
            : DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag text
            ? DataResult.success(text.value())
            : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public DataResult<Tag> mergeToList(Tag list, Tag value) {
        return mergeToList(list, List.of(value));
    }

    @Override
    public DataResult<Tag> mergeToList(Tag list, List<Tag> values) {
        // The result here is always a ListTag, even when a byte, int or long array tag only gets
        // values of its own element type; Minecraft's version keeps such a merge an array tag.
        ListTag out = new ListTag();
        if (list instanceof EndTag) {
            // start from nothing
        } else if (list instanceof ListTag || list instanceof ByteArrayTag || list instanceof IntArrayTag
                || list instanceof LongArrayTag) {
            getStream(list).getOrThrow().forEach(out::add);
        } else {
            return DataResult.error(() -> "Not a list: " + list, list);
        }
        for (Tag value : values) {
            if (value instanceof EndTag) return DataResult.error(() -> "Cannot add an empty value to a list", list);
            out.add(value);
        }
        return DataResult.success(out);
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(key instanceof StringTag name)) return DataResult.error(() -> "Key is not a string: " + key, map);
        CompoundTag out = startMap(map);
        if (out == null) return DataResult.error(() -> "Not a map: " + map, map);
        if (!(value instanceof EndTag)) out.put(name.value(), value);
        return DataResult.success(out);
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, MapLike<Tag> values) {
        CompoundTag out = startMap(map);
        if (out == null) return DataResult.error(() -> "Not a map: " + map, map);
        for (Pair<Tag, Tag> entry : (Iterable<Pair<Tag, Tag>>) values.entries()::iterator) {
            // This stub returns at the first non-string key, whereas Minecraft's version still
            // adds every string-keyed entry and reports all the bad keys together in one error
            // carrying that partial map.
            if (!(entry.getFirst() instanceof StringTag name)) {
                return DataResult.error(() -> "Key is not a string: " + entry.getFirst(), out);
            }
            if (!(entry.getSecond() instanceof EndTag)) out.put(name.value(), entry.getSecond());
        }
        return DataResult.success(out);
    }

    /** A new compound holding map's entries (not copied), or null when map is not a map. */
    private static CompoundTag startMap(Tag map) {
        if (map instanceof EndTag) return new CompoundTag();
        if (!(map instanceof CompoundTag compound)) return null;
        CompoundTag out = new CompoundTag();
        for (String key : compound.keySet()) out.put(key, compound.get(key));
        return out;
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(compound.keySet().stream()
            .map(key -> Pair.of((Tag) StringTag.valueOf(key), compound.get(key))));
    }

    @Override
    public DataResult<MapLike<Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(new MapLike<>() {
            @Override
            public Tag get(Tag key) {
                return key instanceof StringTag name ? compound.get(name.value()) : null;
            }

            @Override
            public Tag get(String key) {
                return compound.get(key);
            }

            @Override
            public Stream<Pair<Tag, Tag>> entries() {
                return getMapValues(compound).getOrThrow();
            }

            @Override
            public String toString() {
                return "MapLike[" + compound + "]";
            }
        });
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag out = new CompoundTag();
        map.forEach(entry -> {
            if (!(entry.getFirst() instanceof StringTag name)) {
                throw new IllegalArgumentException("Key is not a string: " + entry.getFirst());
            }
            if (!(entry.getSecond() instanceof EndTag)) out.put(name.value(), entry.getSecond());
        });
        return out;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        return switch (input) {
            case ListTag list -> DataResult.success(list.stream());
            case ByteArrayTag array -> {
                byte[] values = array.getAsByteArray();
                yield DataResult.success(IntStream.range(0, values.length).mapToObj(i -> ByteTag.valueOf(values[i])));
            }
            case IntArrayTag array -> DataResult.success(Arrays.stream(array.getAsIntArray()).mapToObj(IntTag::valueOf));
            case LongArrayTag array -> DataResult.success(Arrays.stream(array.getAsLongArray()).mapToObj(LongTag::valueOf));
            default -> DataResult.error(() -> "Not a list: " + input);
        };
    }

    @Override
    public Tag createList(Stream<Tag> input) {
        ListTag out = new ListTag();
        input.forEach(out::add);
        return out;
    }

    @Override
    public DataResult<ByteBuffer> getByteBuffer(Tag input) {
        return input instanceof ByteArrayTag array
            ? DataResult.success(ByteBuffer.wrap(array.getAsByteArray().clone()))
            : DynamicOps.super.getByteBuffer(input);
    }

    @Override
    public Tag createByteList(ByteBuffer input) {
        // Only the bytes from the buffer's position to its limit are taken here; Minecraft's
        // version copies the buffer's whole capacity from index 0, ignoring position and limit.
        ByteBuffer copy = input.duplicate();
        byte[] values = new byte[copy.remaining()];
        copy.get(values);
        return new ByteArrayTag(values);
    }

    @Override
    public DataResult<IntStream> getIntStream(Tag input) {
        return input instanceof IntArrayTag array
            ? DataResult.success(IntStream.of(array.getAsIntArray()))
            : DynamicOps.super.getIntStream(input);
    }

    @Override
    public Tag createIntList(IntStream input) {
        return new IntArrayTag(input.toArray());
    }

    @Override
    public DataResult<LongStream> getLongStream(Tag input) {
        return input instanceof LongArrayTag array
            ? DataResult.success(LongStream.of(array.getAsLongArray()))
            : DynamicOps.super.getLongStream(input);
    }

    @Override
    public Tag createLongList(LongStream input) {
        return new LongArrayTag(input.toArray());
    }

    @Override
    public Tag remove(Tag input, String key) {
        if (!(input instanceof CompoundTag compound) || !compound.contains(key)) return input;
        CompoundTag out = startMap(compound);
        out.remove(key);
        return out;
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
