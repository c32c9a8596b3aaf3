// Stand-in for Mojang's codec class com.mojang.serialization.MapDecoder, written for this project.
package com.mojang.serialization;

import java.util.function.Function;
import java.util.stream.Stream;

/** Reads a value from the entries of a map (one or more keys of a record). */
public interface MapDecoder<A> {
    <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input);

    /** The keys this decoder reads. */
    <T> Stream<T> keys(DynamicOps<T> ops);

    default <B> MapDecoder<B> map(Function<? super A, ? extends B> function) {
        return new MapDecoder<B>() {
            @Override
            public <T> DataResult<B> decode(DynamicOps<T> ops, MapLike<T> input) {
                return MapDecoder.this.decode(ops, input).map(function);
            }

            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return MapDecoder.this.keys(ops);
            }

            @Override
            public String toString() {
                return MapDecoder.this + "[mapped]";
            }
        };
    }

    default <B> MapDecoder<B> flatMap(Function<? super A, ? extends DataResult<? extends B>> function) {
        return new MapDecoder<B>() {
            @Override
            public <T> DataResult<B> decode(DynamicOps<T> ops, MapLike<T> input) {
                return MapDecoder.this.decode(ops, input).flatMap(a -> function.apply(a).map(b -> (B) b));
            }

            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return MapDecoder.this.keys(ops);
            }

            @Override
            public String toString() {
                return MapDecoder.this + "[flatMapped]";
            }
        };
    }
}
