// Stand-in for Minecraft's class net.minecraft.core.RegistryCodecs, written for this project.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import net.minecraft.resources.HolderSetCodec;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.resources.ResourceKey;

/** Codecs for holder sets of one registry. */
public final class RegistryCodecs {
    private RegistryCodecs() {
    }

    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> registryKey) {
        return homogeneousList(registryKey, false);
    }

    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> registryKey, boolean alwaysUseList) {
        return HolderSetCodec.create(registryKey, RegistryFileCodec.create(registryKey, null, false), alwaysUseList);
    }
}
