// Stand-in for Minecraft's interface net.minecraft.util.StringRepresentable, written for this project.
package net.minecraft.util;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.function.Supplier;

/** A value with a fixed name used when it is written. */
public interface StringRepresentable {
    String getSerializedName();

    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnum(Supplier<E[]> values) {
        return new EnumCodec<>(values.get());
    }

    /** Reads and writes enum values by their serialized names. */
    final class EnumCodec<E extends Enum<E> & StringRepresentable> implements Codec<E> {
        private final E[] values;

        EnumCodec(E[] values) {
            this.values = values;
        }

        public E byName(String name) {
            for (E value : values) if (value.getSerializedName().equals(name)) return value;
            return null;
        }

        public E byName(String name, E fallback) {
            E value = name == null ? null : byName(name);
            return value != null ? value : fallback;
        }

        @Override
        public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) {
            return ops.mergeToPrimitive(prefix, ops.createString(input.getSerializedName()));
        }

        @Override
        public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) {
            // Only the string form is decoded here, unlike the game's enum codec, which under
            // compressed ops also reads and writes the numeric id.
            return ops.getStringValue(input).flatMap(name -> {
                E value = byName(name);
                return value != null ? DataResult.success(Pair.of(value, ops.empty()))
                        : DataResult.error(() -> "Unknown element name: " + name);
            });
        }

        @Override
        public String toString() {
            return "EnumCodec[" + values[0].getDeclaringClass().getSimpleName() + "]";
        }
    }
}
