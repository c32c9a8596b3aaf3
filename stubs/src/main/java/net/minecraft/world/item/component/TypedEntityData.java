// Stand-in for Minecraft's class net.minecraft.world.item.component.TypedEntityData, written for this project.
package net.minecraft.world.item.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

/**
 * Entity or block entity data carried by an item: a type id plus free NBT. Written as one compound
 * whose "id" names the type; the stored tag never holds the id.
 */
public final class TypedEntityData<IdType> {
    private static final String ID_TAG = "id";

    private final IdType type;
    private final CompoundTag tag;

    private TypedEntityData(IdType type, CompoundTag tag) {
        this.type = type;
        this.tag = stripId(tag);
    }

    private static CompoundTag stripId(CompoundTag tag) {
        CompoundTag copy = tag.copy();
        copy.remove(ID_TAG);
        return copy;
    }

    public static <IdType> TypedEntityData<IdType> of(IdType type, CompoundTag tag) {
        return new TypedEntityData<>(type, tag);
    }

    /** The codec: {id: typeCodec, ...free NBT}. */
    public static <IdType> Codec<TypedEntityData<IdType>> codec(Codec<IdType> typeCodec) {
        return new Codec<TypedEntityData<IdType>>() {
            @Override
            public <T> DataResult<Pair<TypedEntityData<IdType>, T>> decode(DynamicOps<T> ops, T input) {
                Tag converted = ops.convertTo(NbtOps.INSTANCE, input);
                if (!(converted instanceof CompoundTag compound)) return DataResult.error(() -> "Not a compound: " + input);
                Tag id = compound.get(ID_TAG);
                if (id == null) return DataResult.error(() -> "Missing id in entity data: " + compound);
                return typeCodec.parse(NbtOps.INSTANCE, id)
                        .map(type -> Pair.of(new TypedEntityData<>(type, compound), ops.empty()));
            }

            @Override
            public <T> DataResult<T> encode(TypedEntityData<IdType> input, DynamicOps<T> ops, T prefix) {
                return typeCodec.encodeStart(NbtOps.INSTANCE, input.type).flatMap(id -> {
                    CompoundTag out = input.tag.copy();
                    out.put(ID_TAG, id);
                    T value = NbtOps.INSTANCE.convertTo(ops, out);
                    return ops.mergeToPrimitive(prefix, value);
                });
            }

            @Override
            public String toString() {
                return "TypedEntityData[" + typeCodec + "]";
            }
        };
    }

    public IdType type() {
        return type;
    }

    public CompoundTag copyTagWithoutId() {
        return tag.copy();
    }

    public CompoundTag copyTagWithId(Tag id) {
        CompoundTag out = tag.copy();
        out.put(ID_TAG, id);
        return out;
    }

    public boolean isEmpty() {
        return tag.isEmpty();
    }

    public boolean contains(String key) {
        return tag.contains(key);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TypedEntityData<?> data && type == data.type && tag.equals(data.tag);
    }

    @Override
    public int hashCode() {
        return 31 * type.hashCode() + tag.hashCode();
    }

    @Override
    public String toString() {
        return type + tag.toString();
    }
}
