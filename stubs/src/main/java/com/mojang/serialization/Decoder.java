// Stand-in for Mojang's codec class com.mojang.serialization.Decoder, written for this project.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.function.Function;

/** Reads a value of type A from a value of some format; the pair's second part is the unread rest. */
public interface Decoder<A> {
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default <T> DataResult<A> parse(Dynamic<T> input) {
        return parse(input.getOps(), input.getValue());
    }

    default <T> DataResult<Pair<A, T>> decode(Dynamic<T> input) {
        return decode(input.getOps(), input.getValue());
    }

    // This anonymous class must stay the first one in this file: it is Decoder$1, the mark of a
    // checked (flat) mapping that ComponentSchema looks for.
    default <B> Decoder<B> flatMap(Function<? super A, ? extends DataResult<? extends B>> function) {
        return new Decoder<B>() {
            @Override
            public <T> DataResult<Pair<B, T>> decode(DynamicOps<T> ops, T input) {
                return Decoder.this.decode(ops, input).flatMap(p -> function.apply(p.getFirst()).map(b -> Pair.of((B) b, p.getSecond())));
            }

            @Override
            public String toString() {
                return Decoder.this + "[flatMapped]";
            }
        };
    }

    default <B> Decoder<B> map(Function<? super A, ? extends B> function) {
        return new Decoder<B>() {
            @Override
            public <T> DataResult<Pair<B, T>> decode(DynamicOps<T> ops, T input) {
                return Decoder.this.decode(ops, input).map(p -> Pair.of((B) function.apply(p.getFirst()), p.getSecond()));
            }

            @Override
            public String toString() {
                return Decoder.this + "[mapped]";
            }
        };
    }
}
