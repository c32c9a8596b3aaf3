// Stand-in for Mojang's codec class com.mojang.serialization.codecs.EitherMapCodec, written for this project.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;
import java.util.stream.Stream;

/** Reads the map with first, or else with second. */
public final class EitherMapCodec<F, S> extends MapCodec<Either<F, S>> {
    private final MapCodec<F> first;
    private final MapCodec<S> second;

    public EitherMapCodec(MapCodec<F> first, MapCodec<S> second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public <T> DataResult<Either<F, S>> decode(DynamicOps<T> ops, MapLike<T> input) {
        DataResult<F> left = first.decode(ops, input);
        if (left.isSuccess()) return left.map(Either::left);
        DataResult<S> right = second.decode(ops, input);
        if (right.isSuccess()) return right.map(Either::right);
        // When both reads fail, this stub drops any partial value and returns only the joined
        // error. The library's EitherMapCodec first returns a failed read that still carries a
        // partial value, checking first before second.
        String firstError = left.error().get().message();
        String secondError = right.error().get().message();
        return DataResult.error(() -> "Failed to parse either. First: " + firstError + "; Second: " + secondError);
    }

    @Override
    public <T> RecordBuilder<T> encode(Either<F, S> input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
        return input.map(l -> first.encode(l, ops, prefix), r -> second.encode(r, ops, prefix));
    }

    @Override
    public <T> Stream<T> keys(DynamicOps<T> ops) {
        return Stream.concat(first.keys(ops), second.keys(ops)).distinct();
    }

    @Override
    public String toString() {
        return "EitherMapCodec[" + first + ", " + second + "]";
    }
}
