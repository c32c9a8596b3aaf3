// Stand-in for Mojang's codec class com.mojang.serialization.codecs.UnboundedMapCodec, written for this project.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.RecordBuilder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A map value with any keys read by keyCodec (from the key strings) and values by elementCodec. */
public record UnboundedMapCodec<K, V>(Codec<K> keyCodec, Codec<V> elementCodec) implements Codec<Map<K, V>> {

    @Override
    public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
        return ops.getMap(input).flatMap(map -> {
            Map<K, V> values = new LinkedHashMap<>();
            List<String> errors = new ArrayList<>();
            map.entries().forEach(entry -> {
                DataResult<K> key = keyCodec.parse(ops, entry.getFirst());
                DataResult<V> value = elementCodec.parse(ops, entry.getSecond());
                key.error().ifPresent(e -> errors.add("key " + entry.getFirst() + ": " + e.message()));
                value.error().ifPresent(e -> errors.add(entry.getFirst() + ": " + e.message()));
                if (key.isSuccess() && value.isSuccess()) {
                    if (values.containsKey(key.getOrThrow())) errors.add("Duplicate entry for key: " + entry.getFirst());
                    else values.put(key.getOrThrow(), value.getOrThrow());
                }
            });
            // The remainder paired with the map is ops.empty() in this stub, whereas Mojang's
            // UnboundedMapCodec pairs the decoded map with the input itself.
            Pair<Map<K, V>, T> pair = Pair.of(Collections.unmodifiableMap(values), ops.empty());
            if (errors.isEmpty()) return DataResult.success(pair);
            return DataResult.error(() -> String.join("; ", errors), pair);
        });
    }

    @Override
    public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
        RecordBuilder<T> builder = ops.mapBuilder();
        input.forEach((k, v) -> builder.add(keyCodec.encodeStart(ops, k), elementCodec.encodeStart(ops, v)));
        return builder.build(prefix);
    }

    @Override
    public String toString() {
        return "UnboundedMapCodec[" + keyCodec + " -> " + elementCodec + "]";
    }
}
