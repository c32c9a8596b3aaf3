// Stand-in helper for Minecraft's item component codecs, written for this project (no Minecraft
// class of this name): enum codecs by serialized name and shape-checked generic component values.
package net.minecraft.world.item.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.function.Function;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

public final class ComponentCodecs {
    public static final Codec<Integer> NON_NEGATIVE_INT = Codec.intRange(0, Integer.MAX_VALUE);
    public static final Codec<Integer> POSITIVE_INT = Codec.intRange(1, Integer.MAX_VALUE);
    public static final Codec<Float> NON_NEGATIVE_FLOAT = Codec.floatRange(0.0F, Float.MAX_VALUE);

    private ComponentCodecs() {}

    /** Reads an enum constant by the name {@code name} gives it; the array stays reachable from the codec. */
    public static <E extends Enum<E>> Codec<E> enumCodec(E[] values, Function<E, String> name) {
        return Codec.STRING.comapFlatMap(text -> {
            for (E value : values) if (name.apply(value).equals(text)) return DataResult.success(value);
            return DataResult.error(() -> "Unknown element name: " + text);
        }, name::apply);
    }

    /** The value of a component that is only present or absent (unbreakable, glider, ...); written as {}. */
    public enum Marker { INSTANCE }

    /** The top-level shape a generic component value must have. */
    public enum Shape { ANY, MAP, LIST, STRING, ID, ID_OR_TAG, NUMBER, MAP_OR_LIST, ID_OR_MAP }

    /** A pass-through codec holding the value as NBT, refusing values of another shape. */
    public static Codec<GenericValue> generic(Shape shape) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<GenericValue, T>> decode(DynamicOps<T> ops, T input) {
                String error = check(shape, ops, input);
                if (error != null) return DataResult.error(() -> error + ": " + input);
                Tag tag = ops.convertTo(NbtOps.INSTANCE, input);
                return DataResult.success(Pair.of(new GenericValue(tag), ops.empty()));
            }

            @Override
            public <T> DataResult<T> encode(GenericValue value, DynamicOps<T> ops, T prefix) {
                T out = NbtOps.INSTANCE.convertTo(ops, value.tag());
                return ops.mergeToPrimitive(prefix, out);
            }

            @Override
            public String toString() {
                return "GenericComponent[" + shape + "]";
            }
        };
    }

    private static <T> String check(Shape shape, DynamicOps<T> ops, T input) {
        boolean map = ops.getMapValues(input).result().isPresent();
        boolean list = !map && ops.getStream(input).result().isPresent();
        DataResult<String> text = ops.getStringValue(input);
        boolean string = text.result().isPresent();
        boolean number = !string && ops.getNumberValue(input).result().isPresent();
        return switch (shape) {
            case ANY -> null;
            case MAP -> map ? null : "Not a map";
            case LIST -> list ? null : "Not a list";
            case MAP_OR_LIST -> map || list ? null : "Not a map or list";
            case STRING -> string ? null : "Not a string";
            case NUMBER -> number ? null : "Not a number";
            case ID -> string && Identifier.tryParse(text.getOrThrow()) != null ? null : "Not a valid id";
            case ID_OR_TAG -> string && Identifier.tryParse(text.getOrThrow().startsWith("#")
                    ? text.getOrThrow().substring(1) : text.getOrThrow()) != null ? null : "Not a valid id or tag";
            case ID_OR_MAP -> map || string && Identifier.tryParse(text.getOrThrow()) != null ? null : "Not an id or map";
        };
    }
}
