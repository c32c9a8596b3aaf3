// Stand-in for Mojang's codec class com.mojang.serialization.codecs.KeyDispatchCodec, written for this project.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * A map of one of several types: the key typeKey names the type (read by keyCodec), and the
 * MapCodec that decoder gives for that type reads the rest of the same map.
 */
public final class KeyDispatchCodec<K, V> extends MapCodec<V> {
    private final String typeKey;
    private final MapCodec<K> keyCodec;
    private final Function<? super V, ? extends DataResult<? extends K>> type;
    private final Function<? super K, ? extends DataResult<? extends MapCodec<? extends V>>> decoder;

    public KeyDispatchCodec(String typeKey, Codec<K> keyCodec,
                            Function<? super V, ? extends DataResult<? extends K>> type,
                            Function<? super K, ? extends DataResult<? extends MapCodec<? extends V>>> decoder) {
        this.typeKey = typeKey;
        this.keyCodec = keyCodec.fieldOf(typeKey);
        this.type = type;
        this.decoder = decoder;
    }

    @Override
    public <T> DataResult<V> decode(DynamicOps<T> ops, MapLike<T> input) {
        // This stub has no case for ops.compressMaps(), so it always reads and writes the
        // element's fields in the same map as the type key. In that mode the library's
        // KeyDispatchCodec keeps the element under a separate value key.
        return keyCodec.decode(ops, input).flatMap(key -> decoder.apply(key).flatMap(codec -> codec.decode(ops, input).map(v -> (V) v)));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RecordBuilder<T> encode(V input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
        DataResult<? extends K> key = type.apply(input);
        if (key.result().isEmpty()) return prefix.withErrorsFrom(key);
        DataResult<? extends MapCodec<? extends V>> codec = decoder.apply(key.result().get());
        if (codec.result().isEmpty()) return prefix.withErrorsFrom(codec);
        keyCodec.encode(key.result().get(), ops, prefix);
        return ((MapCodec<V>) codec.result().get()).encode(input, ops, prefix);
    }

    @Override
    public <T> Stream<T> keys(DynamicOps<T> ops) {
        return keyCodec.keys(ops);
    }

    @Override
    public String toString() {
        return "KeyDispatchCodec[" + typeKey + ": " + keyCodec + "]";
    }
}
