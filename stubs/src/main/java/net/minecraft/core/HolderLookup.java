// Stand-in for Minecraft's interface net.minecraft.core.HolderLookup, written for this project.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** Read access to registered holders, by key and by tag. */
public interface HolderLookup<T> {
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    /**
     * Empty unless an implementation overrides it, so getOrThrow(tag) then always throws; in
     * Minecraft this lookup method has no default body.
     */
    default Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
        return Optional.empty();
    }

    default Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        return get(key).orElseThrow(() -> new IllegalStateException("Missing element " + key));
    }

    default HolderSet.Named<T> getOrThrow(TagKey<T> tag) {
        return get(tag).orElseThrow(() -> new IllegalStateException("Missing tag " + tag));
    }

    Stream<Holder.Reference<T>> listElements();

    default Stream<ResourceKey<T>> listElementIds() {
        return listElements().map(Holder.Reference::key);
    }

    /**
     * Likewise empty by default, so listTagIds gives nothing for a lookup that keeps it; Minecraft
     * declares listTags without a body.
     */
    default Stream<HolderSet.Named<T>> listTags() {
        return Stream.empty();
    }

    default Stream<TagKey<T>> listTagIds() {
        return listTags().map(HolderSet.Named::key);
    }

    /** The lookup of one registry. */
    interface RegistryLookup<T> extends HolderLookup<T> {
        ResourceKey<? extends Registry<T>> key();
    }

    /** Lookups of many registries, found by registry key. */
    interface Provider {
        <T> Optional<? extends RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key);

        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
            return this.<T>lookup(key).orElseThrow(() -> new IllegalStateException("Registry " + key.identifier() + " not found"));
        }

        Stream<RegistryLookup<?>> listRegistries();

        default Stream<ResourceKey<? extends Registry<?>>> listRegistryKeys() {
            return listRegistries().map(RegistryLookup::key);
        }

        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
            return RegistryOps.create(ops, this);
        }

        static Provider create(Stream<? extends RegistryLookup<?>> lookups) {
            List<RegistryLookup<?>> list = List.copyOf(lookups.toList());
            return new Provider() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> Optional<? extends RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
                    for (RegistryLookup<?> lookup : list) if (lookup.key() == key) return Optional.of((RegistryLookup<T>) lookup);
                    return Optional.empty();
                }

                @Override
                public Stream<RegistryLookup<?>> listRegistries() {
                    return list.stream();
                }
            };
        }
    }
}
