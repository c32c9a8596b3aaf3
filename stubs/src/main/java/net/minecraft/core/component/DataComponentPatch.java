// Stand-in for Minecraft's class net.minecraft.core.component.DataComponentPatch, written for this project.
package net.minecraft.core.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Changes against a prototype component map: a type maps to Optional.of(value) when set and to
 * Optional.empty() when removed. Encoded as an object keyed by component id, with "!id" → {} for
 * a removal.
 */
public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    public static final Codec<DataComponentPatch> CODEC = new PatchCodec();

    final Map<DataComponentType<?>, Optional<?>> map;

    DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) {
        this.map = map;
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<? extends T> get(DataComponentType<? extends T> type) {
        return (Optional<? extends T>) map.get(type);
    }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() {
        return Collections.unmodifiableMap(map).entrySet();
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public DataComponentPatch forget(java.util.function.Predicate<DataComponentType<?>> predicate) {
        Map<DataComponentType<?>, Optional<?>> copy = new LinkedHashMap<>(map);
        copy.keySet().removeIf(predicate);
        return copy.isEmpty() ? EMPTY : new DataComponentPatch(copy);
    }

    public SplitResult split() {
        if (isEmpty()) return SplitResult.EMPTY;
        DataComponentMap.Builder added = DataComponentMap.builder();
        Set<DataComponentType<?>> removed = new LinkedHashSet<>();
        map.forEach((type, value) -> {
            if (value.isPresent()) setRaw(added, type, value.get());
            else removed.add(type);
        });
        return new SplitResult(added.build(), Collections.unmodifiableSet(removed));
    }

    @SuppressWarnings("unchecked")
    private static <T> void setRaw(DataComponentMap.Builder builder, DataComponentType<T> type, Object value) {
        builder.set(type, (T) value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataComponentPatch patch && map.equals(patch.map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        map.forEach((type, value) -> {
            if (out.length() > 1) out.append(", ");
            out.append(value.isPresent() ? type + "=>" + value.get() : "!" + type);
        });
        return out.append('}').toString();
    }

    public record SplitResult(DataComponentMap added, Set<DataComponentType<?>> removed) {
        public static final SplitResult EMPTY = new SplitResult(DataComponentMap.EMPTY, Set.of());
    }

    public static final class Builder {
        private final Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            map.put(type, Optional.of(value));
            return this;
        }

        public <T> Builder remove(DataComponentType<T> type) {
            map.put(type, Optional.empty());
            return this;
        }

        public <T> Builder set(TypedDataComponent<T> component) {
            return set(component.type(), component.value());
        }

        public DataComponentPatch build() {
            return map.isEmpty() ? EMPTY : new DataComponentPatch(new LinkedHashMap<>(map));
        }
    }

    /** The patch codec: component ids (with "!" for removals) as keys, component codecs as values. */
    private static final class PatchCodec implements Codec<DataComponentPatch> {
        @Override
        public <T> DataResult<Pair<DataComponentPatch, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(entries -> {
                Map<DataComponentType<?>, Optional<?>> out = new LinkedHashMap<>();
                for (Pair<T, T> entry : (Iterable<Pair<T, T>>) entries::iterator) {
                    DataResult<String> name = ops.getStringValue(entry.getFirst());
                    if (name.error().isPresent()) return DataResult.error(() -> "Component key is not a string: " + entry.getFirst());
                    String key = name.getOrThrow();
                    boolean removal = key.startsWith("!");
                    String raw = removal ? key.substring(1) : key;
                    Identifier id = Identifier.tryParse(raw);
                    DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id);
                    if (type == null) return DataResult.error(() -> "No component with type: '" + raw + "'");
                    if (type.isTransient()) return DataResult.error(() -> "'" + raw + "' is not a persistent component");
                    if (out.containsKey(type)) return DataResult.error(() -> "Duplicate component: '" + raw + "'");
                    // The value under a "!id" key is never read, so any value passes; Minecraft
                    // reads it with an empty map codec, which fails on a value that is not a map.
                    if (removal) {
                        out.put(type, Optional.empty());
                        continue;
                    }
                    DataResult<?> value = type.codec().parse(ops, entry.getSecond());
                    if (value.error().isPresent()) {
                        String message = value.error().get().message();
                        return DataResult.error(() -> "Failed to decode component '" + raw + "': " + message);
                    }
                    out.put(type, Optional.of(value.getOrThrow()));
                }
                DataComponentPatch patch = out.isEmpty() ? EMPTY : new DataComponentPatch(out);
                return DataResult.success(Pair.of(patch, ops.empty()));
            });
        }

        @Override
        public <T> DataResult<T> encode(DataComponentPatch patch, DynamicOps<T> ops, T prefix) {
            List<Pair<T, T>> entries = new ArrayList<>();
            for (Map.Entry<DataComponentType<?>, Optional<?>> entry : patch.map.entrySet()) {
                DataComponentType<?> type = entry.getKey();
                if (type.isTransient()) continue;
                Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
                if (id == null) return DataResult.error(() -> "Unregistered component: " + type);
                if (entry.getValue().isEmpty()) {
                    entries.add(Pair.of(ops.createString("!" + id), ops.emptyMap()));
                    continue;
                }
                DataResult<T> value = encodeValue(type, entry.getValue().get(), ops);
                if (value.error().isPresent()) {
                    String message = value.error().get().message();
                    return DataResult.error(() -> "Failed to encode component '" + id + "': " + message);
                }
                entries.add(Pair.of(ops.createString(id.toString()), value.getOrThrow()));
            }
            return ops.mergeToMap(prefix, com.mojang.serialization.MapLike.forEntries(entries, ops));
        }

        @SuppressWarnings("unchecked")
        private static <T, V> DataResult<T> encodeValue(DataComponentType<V> type, Object value, DynamicOps<T> ops) {
            return type.codec().encodeStart(ops, (V) value);
        }

        @Override
        public String toString() {
            return "DataComponentPatch";
        }
    }
}
