// Stand-in for Minecraft's class net.minecraft.resources.RegistryFileCodec, written for this project.
package net.minecraft.resources;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;

/** A holder written as its registry id, or (when allowInline) as the full value. */
public final class RegistryFileCodec<E> implements Codec<Holder<E>> {
    private final ResourceKey<? extends Registry<E>> registryKey;
    private final Codec<E> elementCodec;
    private final boolean allowInline;

    private RegistryFileCodec(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec, boolean allowInline) {
        this.registryKey = registryKey;
        this.elementCodec = elementCodec;
        this.allowInline = allowInline;
    }

    public static <E> RegistryFileCodec<E> create(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec) {
        return create(registryKey, elementCodec, true);
    }

    public static <E> RegistryFileCodec<E> create(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec, boolean allowInline) {
        return new RegistryFileCodec<>(registryKey, elementCodec, allowInline);
    }

    @Override
    public <T> DataResult<T> encode(Holder<E> input, DynamicOps<T> ops, T prefix) {
        // Whenever the holder has a key, this writes its id, whatever the ops are; the game's
        // codec writes the full value when the ops carry no registries.
        Optional<ResourceKey<E>> key = input.unwrapKey();
        if (key.isPresent()) {
            if (!key.get().isFor(registryKey)) return DataResult.error(() -> "Element " + key.get() + " is not in registry " + registryKey.identifier());
            return Identifier.CODEC.encode(key.get().identifier(), ops, prefix);
        }
        if (!allowInline) return DataResult.error(() -> "Can't serialize an unregistered value of " + registryKey.identifier());
        return elementCodec.encode(input.value(), ops, prefix);
    }

    @Override
    public <T> DataResult<Pair<Holder<E>, T>> decode(DynamicOps<T> ops, T input) {
        DataResult<Pair<Identifier, T>> id = Identifier.CODEC.decode(ops, input);
        if (id.isError()) {
            if (!allowInline) return DataResult.error(() -> "Expected an id of " + registryKey.identifier() + ": " + input);
            return elementCodec.decode(ops, input).map(pair -> Pair.of(Holder.direct(pair.getFirst()), pair.getSecond()));
        }
        Pair<Identifier, T> pair = id.getOrThrow();
        // Ops without registries still resolve ids in this stub, through the built-in registries
        // that RegistryOps.lookup falls back to; the game's codec decodes such input only as an
        // inline value.
        Optional<HolderLookup.RegistryLookup<E>> lookup = RegistryOps.lookup(ops, registryKey);
        if (lookup.isEmpty()) return DataResult.error(() -> "Registry does not exist: " + registryKey.identifier());
        ResourceKey<E> key = ResourceKey.create(registryKey, pair.getFirst());
        return lookup.get().get(key)
                .<DataResult<Pair<Holder<E>, T>>>map(holder -> DataResult.success(Pair.of(holder, pair.getSecond())))
                .orElseGet(() -> DataResult.error(() -> "Failed to get element " + key.identifier()));
    }

    @Override
    public String toString() {
        return "RegistryFileCodec[" + registryKey.identifier() + " " + elementCodec + "]";
    }
}
