// Stand-in for Mojang's codec class com.mojang.serialization.codecs.EitherCodec, written for this project.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

/** Reads with first, or else with second; writes with the side the value holds. */
public record EitherCodec<F, S>(Codec<F> first, Codec<S> second) implements Codec<Either<F, S>> {

    @Override
    public <T> DataResult<Pair<Either<F, S>, T>> decode(DynamicOps<T> ops, T input) {
        DataResult<Pair<F, T>> left = first.decode(ops, input);
        if (left.isSuccess()) return left.map(p -> Pair.of(Either.left(p.getFirst()), p.getSecond()));
        DataResult<Pair<S, T>> right = second.decode(ops, input);
        if (right.isSuccess()) return right.map(p -> Pair.of(Either.right(p.getFirst()), p.getSecond()));
        // When both reads fail, this stub drops any partial value and returns only the joined
        // error. The library's EitherCodec first returns a failed read that still holds a partial
        // value, trying first and then second.
        String firstError = left.error().get().message();
        String secondError = right.error().get().message();
        return DataResult.error(() -> "Failed to parse either. First: " + firstError + "; Second: " + secondError);
    }

    @Override
    public <T> DataResult<T> encode(Either<F, S> input, DynamicOps<T> ops, T prefix) {
        return input.map(l -> first.encode(l, ops, prefix), r -> second.encode(r, ops, prefix));
    }

    @Override
    public String toString() {
        return "EitherCodec[" + first + ", " + second + "]";
    }
}
