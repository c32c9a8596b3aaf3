// Stand-in for Minecraft's interface net.minecraft.core.Registry, written for this project.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A keyed set of values; see MappedRegistry for the one implementation. */
public interface Registry<T> extends HolderLookup.RegistryLookup<T>, Iterable<T> {
    @Override
    ResourceKey<? extends Registry<T>> key();

    Identifier getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    int getId(T value);

    T byId(int id);

    T getValue(Identifier id);

    T getValue(ResourceKey<T> key);

    Optional<Holder.Reference<T>> get(Identifier id);

    Set<Identifier> keySet();

    Set<ResourceKey<T>> registryKeySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    int size();

    /** The holder of a registered value, or a direct holder for a value not in this registry. */
    Holder<T> wrapAsHolder(T value);

    default Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(getValue(id));
    }

    default Optional<T> getOptional(ResourceKey<T> key) {
        return Optional.ofNullable(getValue(key));
    }

    default T getValueOrThrow(ResourceKey<T> key) {
        T value = getValue(key);
        if (value == null) throw new IllegalStateException("Missing key in " + key() + ": " + key);
        return value;
    }

    default boolean containsKey(Identifier id) {
        return get(id).isPresent();
    }

    default boolean containsKey(ResourceKey<T> key) {
        return get(key).isPresent();
    }

    default Optional<Holder.Reference<T>> getAny() {
        return listElements().findFirst();
    }

    default Stream<T> stream() {
        return StreamSupport.stream(spliterator(), false);
    }

    /** Reads and writes a value as the text of its id. */
    default Codec<T> byNameCodec() {
        return Identifier.CODEC.flatXmap(
                id -> get(id).<DataResult<T>>map(holder -> DataResult.success(holder.value()))
                        .orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key() + ": " + id)),
                value -> getResourceKey(value).<DataResult<Identifier>>map(key -> DataResult.success(key.identifier()))
                        .orElseGet(() -> DataResult.error(() -> "Unknown registry element in " + key() + ": " + value)));
    }

    /** Reads and writes a holder as the text of its id. */
    default Codec<Holder<T>> holderByNameCodec() {
        return Identifier.CODEC.flatXmap(
                id -> get(id).<DataResult<Holder<T>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key() + ": " + id)),
                holder -> holder.unwrapKey().<DataResult<Identifier>>map(key -> DataResult.success(key.identifier()))
                        .orElseGet(() -> DataResult.error(() -> "Unregistered holder in " + key() + ": " + holder)));
    }

    static <V, T extends V> T register(Registry<V> registry, String name, T value) {
        return register(registry, Identifier.parse(name), value);
    }

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    /**
     * Fails with ClassCastException for any registry that is not a MappedRegistry and passes no
     * registration info, where Minecraft casts to WritableRegistry.
     */
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((MappedRegistry<V>) registry).register(key, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return ((MappedRegistry<T>) registry).register(key, value);
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return registerForHolder(registry, ResourceKey.create(registry.key(), id), value);
    }

    /** The tags of this registry, each with the elements that carry it. */
    default java.util.stream.Stream<HolderSet.Named<T>> getTags() {
        // Rebuilt from each element's own tags, so a tag bound to no elements is left out even
        // though MappedRegistry.listTags returns it; Minecraft lists every bound tag here.
        java.util.Map<net.minecraft.tags.TagKey<T>, java.util.List<Holder<T>>> tags = new java.util.LinkedHashMap<>();
        listElements().forEach(holder -> holder.tags()
                .forEach(tag -> tags.computeIfAbsent(tag, k -> new java.util.ArrayList<>()).add(holder)));
        return tags.entrySet().stream().map(e -> new HolderSet.Named<>(e.getKey(), java.util.List.copyOf(e.getValue())));
    }
}
