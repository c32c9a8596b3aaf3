// Stand-in for Mojang's codec class com.mojang.serialization.MapEncoder, written for this project.
package com.mojang.serialization;

import java.util.function.Function;
import java.util.stream.Stream;

/** Writes a value as entries of a map (one or more keys of a record). */
public interface MapEncoder<A> {
    <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix);

    /** The keys this encoder writes. */
    <T> Stream<T> keys(DynamicOps<T> ops);

    default <B> MapEncoder<B> comap(Function<? super B, ? extends A> function) {
        return new MapEncoder<B>() {
            @Override
            public <T> RecordBuilder<T> encode(B input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return MapEncoder.this.encode(function.apply(input), ops, prefix);
            }

            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return MapEncoder.this.keys(ops);
            }

            @Override
            public String toString() {
                return MapEncoder.this + "[comapped]";
            }
        };
    }

    default <B> MapEncoder<B> flatComap(Function<? super B, ? extends DataResult<? extends A>> function) {
        return new MapEncoder<B>() {
            @Override
            public <T> RecordBuilder<T> encode(B input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                DataResult<? extends A> result = function.apply(input);
                if (result.result().isPresent()) return MapEncoder.this.encode(result.result().get(), ops, prefix);
                return prefix.withErrorsFrom(result);
            }

            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return MapEncoder.this.keys(ops);
            }

            @Override
            public String toString() {
                return MapEncoder.this + "[flatComapped]";
            }
        };
    }
}
