// Stand-in for Minecraft's class net.minecraft.resources.RegistryOps, written for this project.
package net.minecraft.resources;

import com.mojang.serialization.DelegatingOps;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/** DynamicOps that also carry the registries, so codecs can look up ids while they read. */
public class RegistryOps<T> extends DelegatingOps<T> {
    private final HolderLookup.Provider lookupProvider;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
        super(delegate);
        this.lookupProvider = lookupProvider;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
        DynamicOps<T> base = delegate instanceof RegistryOps<T> ops ? ops.delegate : delegate;
        return new RegistryOps<>(base, lookupProvider);
    }

    public HolderLookup.Provider lookupProvider() {
        return lookupProvider;
    }

    public DynamicOps<T> delegate() {
        return delegate;
    }

    public <U> RegistryOps<U> withParent(DynamicOps<U> ops) {
        return ops == delegate ? (RegistryOps<U>) (Object) this : create(ops, lookupProvider);
    }

    public <E> Optional<HolderLookup.RegistryLookup<E>> getter(ResourceKey<? extends Registry<? extends E>> key) {
        return lookupProvider.<E>lookup(key).map(lookup -> (HolderLookup.RegistryLookup<E>) lookup);
    }

    /**
     * The lookup of a registry as codecs see it: from the ops' registries when the ops carry them,
     * else from the built-in registries.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <E> Optional<HolderLookup.RegistryLookup<E>> lookup(DynamicOps<?> ops, ResourceKey<? extends Registry<? extends E>> key) {
        if (ops instanceof RegistryOps<?> registryOps) return registryOps.getter(key);
        return Optional.ofNullable((HolderLookup.RegistryLookup<E>) (Registry) BuiltInRegistries.REGISTRY.getValue(key.identifier()));
    }

    @Override
    public String toString() {
        return "RegistryOps[" + delegate + "]";
    }
}
