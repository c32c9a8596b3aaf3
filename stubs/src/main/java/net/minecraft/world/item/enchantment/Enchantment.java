// Stand-in for Minecraft's record net.minecraft.world.item.enchantment.Enchantment, written for this project.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;

/** An enchantment kind: only its maximum level is kept. */
public final class Enchantment {
    /** A holder written as its id, resolved in the enchantment registry. */
    public static final Codec<Holder<Enchantment>> CODEC = Codec.lazyInitialized(() ->
            BuiltInRegistries.registryOf(Registries.ENCHANTMENT).holderByNameCodec());
    public static final int MAX_LEVEL = 255;

    private final int maxLevel;

    public Enchantment(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public int getMinLevel() {
        return 1;
    }

    @Override
    public String toString() {
        return "Enchantment " + BuiltInRegistries.registryOf(Registries.ENCHANTMENT).getKey(this);
    }
}
