// Stand-in for Mojang's codec class com.mojang.serialization.Codec, written for this project.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.EitherCodec;
import com.mojang.serialization.codecs.KeyDispatchCodec;
import com.mojang.serialization.codecs.LazyCodec;
import com.mojang.serialization.codecs.ListCodec;
import com.mojang.serialization.codecs.OptionalFieldCodec;
import com.mojang.serialization.codecs.FieldDecoder;
import com.mojang.serialization.codecs.FieldEncoder;
import com.mojang.serialization.codecs.UnboundedMapCodec;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

/** Reads and writes values of type A through any DynamicOps. */
public interface Codec<A> extends Encoder<A>, Decoder<A> {

    Codec<Boolean> BOOL = primitive("Bool", DynamicOps::getBooleanValue, DynamicOps::createBoolean);
    Codec<Byte> BYTE = primitive("Byte", number(Number::byteValue), DynamicOps::createByte);
    Codec<Short> SHORT = primitive("Short", number(Number::shortValue), DynamicOps::createShort);
    Codec<Integer> INT = primitive("Int", number(Number::intValue), DynamicOps::createInt);
    Codec<Long> LONG = primitive("Long", number(Number::longValue), DynamicOps::createLong);
    Codec<Float> FLOAT = primitive("Float", number(Number::floatValue), DynamicOps::createFloat);
    Codec<Double> DOUBLE = primitive("Double", number(Number::doubleValue), DynamicOps::createDouble);
    Codec<String> STRING = primitive("String", DynamicOps::getStringValue, DynamicOps::createString);
    Codec<ByteBuffer> BYTE_BUFFER = primitive("ByteBuffer", DynamicOps::getByteBuffer, DynamicOps::createByteList);
    Codec<IntStream> INT_STREAM = primitive("IntStream", DynamicOps::getIntStream, DynamicOps::createIntList);
    Codec<LongStream> LONG_STREAM = primitive("LongStream", DynamicOps::getLongStream, DynamicOps::createLongList);

    /** Passes any value through as a Dynamic, converting it on encode. */
    Codec<Dynamic<?>> PASSTHROUGH = new Codec<Dynamic<?>>() {
        @Override
        public <T> DataResult<Pair<Dynamic<?>, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.success(Pair.of(new Dynamic<>(ops, input), ops.empty()));
        }

        @Override
        public <T> DataResult<T> encode(Dynamic<?> input, DynamicOps<T> ops, T prefix) {
            T value = convert(input, ops);
            // DFU first returns the prefix unchanged when the input holds its ops' empty value,
            // and marks its results experimental, whereas this code does neither.
            if (Objects.equals(prefix, ops.empty())) return DataResult.success(value);
            // Only a map value merges into a non-empty prefix here, whereas DFU also merges a list
            // value into a list prefix.
            return ops.getMap(value).flatMap(map -> ops.mergeToMap(prefix, map));
        }

        private <S, T> T convert(Dynamic<S> input, DynamicOps<T> ops) {
            return Dynamic.convert(input.getOps(), ops, input.getValue());
        }

        @Override
        public String toString() {
            return "Passthrough";
        }
    };

    /** Reads a primitive with read, writes it with write. */
    interface PrimitiveReader<A> {
        <T> DataResult<A> read(DynamicOps<T> ops, T input);
    }

    interface PrimitiveWriter<A> {
        <T> T write(DynamicOps<T> ops, A value);
    }

    private static <A> PrimitiveReader<A> number(Function<Number, A> narrow) {
        return new PrimitiveReader<A>() {
            @Override
            public <T> DataResult<A> read(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(narrow);
            }
        };
    }

    private static <A> Codec<A> primitive(String name, PrimitiveReader<A> reader, PrimitiveWriter<A> writer) {
        return new Codec<A>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return reader.read(ops, input).map(a -> Pair.of(a, ops.empty()));
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return ops.mergeToPrimitive(prefix, writer.write(ops, input));
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    // ---- building codecs ----

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        return of(encoder, decoder, "Codec[" + encoder + " " + decoder + "]");
    }

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder, String name) {
        return new Codec<A>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return decoder.decode(ops, input);
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return encoder.encode(input, ops, prefix);
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    /** Decodes any map value to value, encodes as an empty map. toString starts with "Unit". */
    static <A> Codec<A> unit(A value) {
        return MapCodec.unit(value).codec();
    }

    static <A> Codec<A> unit(Supplier<A> value) {
        return MapCodec.unit(value).codec();
    }

    /** A codec built on first use (for cycles between static fields). */
    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> delegate) {
        return new LazyCodec<>("Lazy", delegate);
    }

    /** A codec that refers to itself: function receives the codec being defined. */
    static <A> Codec<A> recursive(String name, Function<Codec<A>, Codec<A>> function) {
        return LazyCodec.recursive(name, function);
    }

    static <E> ListCodec<E> list(Codec<E> elementCodec) {
        return list(elementCodec, 0, Integer.MAX_VALUE);
    }

    static <E> ListCodec<E> list(Codec<E> elementCodec, int minSize, int maxSize) {
        return new ListCodec<>(elementCodec, minSize, maxSize);
    }

    static <K, V> UnboundedMapCodec<K, V> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return new UnboundedMapCodec<>(keyCodec, elementCodec);
    }

    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return new EitherCodec<>(first, second);
    }

    /** Reads primary, or else alternative; writes primary. */
    static <A> Codec<A> withAlternative(Codec<A> primary, Codec<? extends A> alternative) {
        return either(primary, alternative).xmap(e -> e.map(Function.identity(), Function.identity()), Either::left);
    }

    static <A, B> Codec<A> withAlternative(Codec<A> primary, Codec<B> alternative, Function<B, A> converter) {
        return either(primary, alternative).xmap(e -> e.map(Function.identity(), converter), Either::left);
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(checkRange(min, max));
    }

    static Codec<Long> longRange(long min, long max) {
        return LONG.validate(checkRange(min, max));
    }

    static Codec<Float> floatRange(float min, float max) {
        return FLOAT.validate(checkRange(min, max));
    }

    static Codec<Double> doubleRange(double min, double max) {
        return DOUBLE.validate(checkRange(min, max));
    }

    /** Strings with a length from min to max (inclusive). */
    static Codec<String> string(int min, int max) {
        return STRING.validate(checkLength(min, max));
    }

    static Codec<String> sizeLimitedString(int max) {
        return string(0, max);
    }

    /** A checker for values from min to max inclusive; the lambda captures only min and max. */
    static <N extends Number & Comparable<N>> Function<N, DataResult<N>> checkRange(N min, N max) {
        return value -> value.compareTo(min) >= 0 && value.compareTo(max) <= 0
            ? DataResult.success(value)
            : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]", value);
    }

    private static Function<String, DataResult<String>> checkLength(int min, int max) {
        return value -> value.length() >= min && value.length() <= max
            ? DataResult.success(value)
            : DataResult.error(() -> "String \"" + value + "\" length " + value.length() + " is outside of range [" + min + ":" + max + "]");
    }

    // ---- instance operations ----

    default ListCodec<A> listOf() {
        return list(this);
    }

    default ListCodec<A> listOf(int minSize, int maxSize) {
        return list(this, minSize, maxSize);
    }

    default ListCodec<A> sizeLimitedListOf(int maxSize) {
        return list(this, 0, maxSize);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return of(comap(from), map(to), this + "[xmapped]");
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return of(comap(from), flatMap(to), this + "[comapFlatMapped]");
    }

    default <S> Codec<S> flatComapMap(Function<? super A, ? extends S> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        return of(flatComap(from), map(to), this + "[flatComapMapped]");
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        return of(flatComap(from), flatMap(to), this + "[flatXmapped]");
    }

    /** Decoding and encoding fail when checker fails. */
    default Codec<A> validate(Function<A, DataResult<A>> checker) {
        return flatXmap(checker, checker);
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.of(new FieldEncoder<>(name, this), new FieldDecoder<>(name, this), () -> "Field[" + name + ": " + this + "]");
    }

    /** Missing key reads as Optional.empty(); a present but bad value is an error. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return new OptionalFieldCodec<>(name, this, false);
    }

    /** Missing key reads as defaultValue; the default is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return new OptionalFieldCodec<>(name, this, false).xmap(
            o -> o.orElse(defaultValue),
            a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    /** Like optionalFieldOf, but a bad value also reads as missing. */
    default MapCodec<Optional<A>> lenientOptionalFieldOf(String name) {
        return new OptionalFieldCodec<>(name, this, true);
    }

    default MapCodec<A> lenientOptionalFieldOf(String name, A defaultValue) {
        return new OptionalFieldCodec<>(name, this, true).xmap(
            o -> o.orElse(defaultValue),
            a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    /** On a decoding error, reads as value. */
    default Codec<A> orElse(A value) {
        Codec<A> codec = this;
        return new Codec<A>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<A, T>> result = codec.decode(ops, input);
                return result.isSuccess() ? result : DataResult.success(Pair.of(value, input));
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return codec.encode(input, ops, prefix);
            }

            @Override
            public String toString() {
                return codec + "[orElse " + value + "]";
            }
        };
    }

    default Codec<A> stable() {
        // Returns this unchanged, with no lifecycle, whereas DFU returns a codec whose results are
        // marked stable.
        return this;
    }

    default Codec<A> deprecated(int since) {
        // Ignores since and returns this, whereas DFU marks results as deprecated since that
        // version.
        return this;
    }

    /**
     * A codec for objects of several types, told apart by the key typeKey; this codec reads and
     * writes the key. type gives a value's key, codec gives the MapCodec for a key.
     */
    default <V> Codec<V> dispatch(String typeKey, Function<? super V, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends V>> codec) {
        return dispatchMap(typeKey, type, codec).codec();
    }

    default <V> Codec<V> dispatch(Function<? super V, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends V>> codec) {
        return dispatch("type", type, codec);
    }

    default <V> MapCodec<V> dispatchMap(String typeKey, Function<? super V, ? extends A> type,
                                        Function<? super A, ? extends MapCodec<? extends V>> codec) {
        return new KeyDispatchCodec<>(typeKey, this,
            v -> DataResult.success(type.apply(v)),
            k -> {
                MapCodec<? extends V> selected = codec.apply(k);
                // A key with no codec gives an error result here, whereas DFU wraps whatever the
                // lookup returns, null included, in a success.
                return selected == null ? DataResult.error(() -> "No codec for type " + k) : DataResult.success(selected);
            });
    }

    default <V> Codec<V> partialDispatch(String typeKey, Function<? super V, ? extends DataResult<? extends A>> type,
                                         Function<? super A, ? extends DataResult<? extends MapCodec<? extends V>>> codec) {
        return new KeyDispatchCodec<>(typeKey, this, type, codec).codec();
    }
}
