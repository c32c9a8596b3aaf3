// Stand-in for Minecraft's interface net.minecraft.core.RegistryAccess, written for this project.
package net.minecraft.core;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;

/** All registries of a game or world, found by registry key. */
public interface RegistryAccess extends HolderLookup.Provider {
    Frozen EMPTY = new ImmutableRegistryAccess(List.of()).freeze();

    @Override
    <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key);

    Stream<RegistryEntry<?>> registries();

    @Override
    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key.identifier()));
    }

    @Override
    default Stream<HolderLookup.RegistryLookup<?>> listRegistries() {
        return registries().map(RegistryEntry::value);
    }

    /**
     * This view only forwards to this access, so later changes show through and no registry gets
     * frozen; Minecraft's freeze copies every registry, frozen, into a new immutable access.
     */
    default Frozen freeze() {
        RegistryAccess self = this;
        return new Frozen() {
            @Override
            public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
                return self.lookup(key);
            }

            @Override
            public Stream<RegistryEntry<?>> registries() {
                return self.registries();
            }
        };
    }

    /** A live view of the registries listed in a registry of registries. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new Frozen() {
            @Override
            public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
                return Optional.ofNullable((Registry<E>) ((Registry) registries).getValue(key.identifier()));
            }

            @Override
            public Stream<RegistryEntry<?>> registries() {
                return registries.stream().map(registry -> RegistryEntry.fromUntyped(registry));
            }
        };
    }

    /** One registry with its key. */
    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {
        @SuppressWarnings({"unchecked", "rawtypes"})
        static RegistryEntry<?> fromUntyped(Registry<?> registry) {
            return new RegistryEntry(registry.key(), registry);
        }
    }

    /** A registry access whose set of registries no longer changes. */
    interface Frozen extends RegistryAccess {
        @Override
        default Frozen freeze() {
            return this;
        }
    }

    /** A registry access over a fixed list of registries. */
    class ImmutableRegistryAccess implements RegistryAccess {
        private final List<? extends Registry<?>> registries;

        /**
         * A repeated key is accepted here, and lookup takes the first match; Minecraft's list
         * constructor builds an immutable map, which fails on repeated keys.
         */
        public ImmutableRegistryAccess(List<? extends Registry<?>> registries) {
            this.registries = List.copyOf(registries);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
            for (Registry<?> registry : registries) if (registry.key() == key) return Optional.of((Registry<E>) registry);
            return Optional.empty();
        }

        @Override
        public Stream<RegistryEntry<?>> registries() {
            return registries.stream().map(RegistryEntry::fromUntyped);
        }
    }
}
