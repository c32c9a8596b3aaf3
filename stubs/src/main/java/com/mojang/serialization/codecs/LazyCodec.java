// Stand-in for Mojang's lazy and recursive codecs (com.mojang.serialization.Codec.lazyInitialized /
// Codec.recursive), written for this project.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.function.Function;
import java.util.function.Supplier;

/** A codec whose real codec is made on first use; wrapped yields it. */
public final class LazyCodec<A> implements Codec<A> {
    private final String name;
    private final Supplier<Codec<A>> wrapped;

    public LazyCodec(String name, Supplier<Codec<A>> delegate) {
        this.name = name;
        this.wrapped = memoize(delegate);
    }

    private LazyCodec(String name, Function<Codec<A>, Codec<A>> function) {
        this.name = name;
        this.wrapped = memoize(() -> function.apply(this));
    }

    public static <A> LazyCodec<A> recursive(String name, Function<Codec<A>, Codec<A>> function) {
        return new LazyCodec<>(name, function);
    }

    private static <A> Supplier<Codec<A>> memoize(Supplier<Codec<A>> delegate) {
        return new Supplier<>() {
            private Codec<A> value;

            @Override
            public synchronized Codec<A> get() {
                if (value == null) value = delegate.get();
                return value;
            }
        };
    }

    @Override
    public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
        return wrapped.get().decode(ops, input);
    }

    @Override
    public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
        return wrapped.get().encode(input, ops, prefix);
    }

    @Override
    public String toString() {
        return "RecursiveCodec[" + name + "]";
    }
}
