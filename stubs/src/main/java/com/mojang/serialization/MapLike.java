// Stand-in for Mojang's codec class com.mojang.serialization.MapLike, written for this project.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

/** A read-only view of a map value of some format. */
public interface MapLike<T> {
    T get(T key);

    T get(String key);

    Stream<Pair<T, T>> entries();

    static <T> MapLike<T> forMap(Map<T, T> map, DynamicOps<T> ops) {
        return new MapLike<>() {
            @Override
            public T get(T key) {
                return map.get(key);
            }

            @Override
            public T get(String key) {
                return get(ops.createString(key));
            }

            @Override
            public Stream<Pair<T, T>> entries() {
                return map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue()));
            }

            @Override
            public String toString() {
                return "MapLike[" + map + "]";
            }
        };
    }

    /** A view over a list of entries; keys are compared by equals, or as strings when both are strings. */
    static <T> MapLike<T> forEntries(List<Pair<T, T>> entries, DynamicOps<T> ops) {
        return new MapLike<>() {
            @Override
            public T get(T key) {
                for (Pair<T, T> entry : entries) {
                    if (Objects.equals(entry.getFirst(), key)) return entry.getSecond();
                }
                String name = ops.getStringValue(key).result().orElse(null);
                return name == null ? null : get(name);
            }

            @Override
            public T get(String key) {
                for (Pair<T, T> entry : entries) {
                    if (key.equals(ops.getStringValue(entry.getFirst()).result().orElse(null))) return entry.getSecond();
                }
                return null;
            }

            @Override
            public Stream<Pair<T, T>> entries() {
                return entries.stream();
            }

            @Override
            public String toString() {
                return "MapLike" + entries;
            }
        };
    }
}
