// Stand-in for Mojang's codec class com.mojang.serialization.MapCodec, written for this project.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.EitherMapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

/** A codec for some keys of a map value; codec() turns it into a Codec for whole map values. */
public abstract class MapCodec<A> implements MapDecoder<A>, MapEncoder<A> {

    public final Codec<A> codec() {
        return new MapCodecCodec<>(this);
    }

    public MapCodec<A> fieldOf(String name) {
        return codec().fieldOf(name);
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return new MapCodec<S>() {
            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, MapLike<T> input) {
                return MapCodec.this.decode(ops, input).map(to);
            }

            @Override
            public <T> RecordBuilder<T> encode(S input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return MapCodec.this.encode(from.apply(input), ops, prefix);
            }

            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return MapCodec.this.keys(ops);
            }

            @Override
            public String toString() {
                return MapCodec.this + "[xmapped]";
            }
        };
    }

    public <S> MapCodec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                    Function<? super S, ? extends DataResult<? extends A>> from) {
        return new MapCodec<S>() {
            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, MapLike<T> input) {
                return MapCodec.this.decode(ops, input).flatMap(a -> to.apply(a).map(s -> (S) s));
            }

            @Override
            public <T> RecordBuilder<T> encode(S input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                DataResult<? extends A> result = from.apply(input);
                if (result.result().isPresent()) return MapCodec.this.encode(result.result().get(), ops, prefix);
                return prefix.withErrorsFrom(result);
            }

            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return MapCodec.this.keys(ops);
            }

            @Override
            public String toString() {
                return MapCodec.this + "[flatXmapped]";
            }
        };
    }

    public MapCodec<A> validate(Function<A, DataResult<A>> checker) {
        return flatXmap(checker, checker);
    }

    public MapCodec<A> orElse(A value) {
        MapCodec<A> codec = this;
        return new MapCodec<A>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                DataResult<A> result = codec.decode(ops, input);
                return result.isSuccess() ? result : DataResult.success(value);
            }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return codec.encode(input, ops, prefix);
            }

            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return codec.keys(ops);
            }

            @Override
            public String toString() {
                return codec + "[orElse " + value + "]";
            }
        };
    }

    /**
     * Returns this codec unchanged. The library's stable() attaches a stable lifecycle to decode
     * and encode results.
     */
    public MapCodec<A> stable() {
        return this;
    }

    /**
     * The version argument is ignored and this codec is returned as is. The library marks results
     * with a deprecated lifecycle for that version.
     */
    public MapCodec<A> deprecated(int since) {
        return this;
    }

    public static <A> MapCodec<A> of(MapEncoder<A> encoder, MapDecoder<A> decoder) {
        return of(encoder, decoder, () -> "MapCodec[" + encoder + " " + decoder + "]");
    }

    public static <A> MapCodec<A> of(MapEncoder<A> encoder, MapDecoder<A> decoder, Supplier<String> name) {
        return new MapCodec<A>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                return decoder.decode(ops, input);
            }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return encoder.encode(input, ops, prefix);
            }

            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return Stream.concat(encoder.keys(ops), decoder.keys(ops)).distinct();
            }

            @Override
            public String toString() {
                return name.get();
            }
        };
    }

    /** A map codec with no keys: decodes to the value, encodes nothing. */
    public static <A> MapCodec<A> unit(A value) {
        return unit(() -> value);
    }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<A>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                return DataResult.success(value.get());
            }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return prefix;
            }

            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return Stream.empty();
            }

            @Override
            public String toString() {
                return "Unit[" + value.get() + "]";
            }
        };
    }

    /** Tries first, then second, on the same map. */
    public static <F, S> MapCodec<Either<F, S>> mapEither(MapCodec<F> first, MapCodec<S> second) {
        return new EitherMapCodec<>(first, second);
    }

    /** Uses a Codec whose values are maps as a MapCodec (the codec sees the whole map). */
    public static <A> MapCodec<A> assumeMapUnsafe(Codec<A> codec) {
        if (codec instanceof MapCodecCodec<A> mapCodec) return mapCodec.codec();
        return new MapCodec<A>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                return codec.parse(ops, ops.createMap(input.entries()));
            }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                DataResult<T> encoded = codec.encodeStart(ops, input);
                DataResult<MapLike<T>> map = encoded.flatMap(ops::getMap);
                if (map.result().isEmpty()) return prefix.withErrorsFrom(map);
                map.result().get().entries().forEach(e -> prefix.add(e.getFirst(), e.getSecond()));
                return prefix;
            }

            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return Stream.empty();
            }

            @Override
            public String toString() {
                return codec.toString();
            }
        };
    }

    /** The Codec form of a MapCodec: reads and writes whole map values. */
    public record MapCodecCodec<A>(MapCodec<A> codec) implements Codec<A> {
        /**
         * Decoding and encoding here always use the plain map form. The library's MapCodecCodec
         * switches to a compressed list form when the ops compress maps.
         */
        @Override
        public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> codec.decode(ops, map)).map(a -> Pair.of(a, input));
        }

        @Override
        public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
            return codec.encode(input, ops, ops.mapBuilder()).build(prefix);
        }

        @Override
        public String toString() {
            return codec.toString();
        }
    }
}
