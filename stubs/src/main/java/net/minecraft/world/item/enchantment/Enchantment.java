// Stand-in for Minecraft's record net.minecraft.world.item.enchantment.Enchantment, written for this project.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;

/** An enchantment kind: only its maximum level is kept. */
public final class Enchantment {
    /** A holder written as its id, resolved in the enchantment registry. */
    public static final Codec<Holder<Enchantment>> CODEC = Codec.lazyInitialized(() ->
            BuiltInRegistries.registryOf(Registries.ENCHANTMENT).holderByNameCodec());
    public static final int MAX_LEVEL = 255;

    private final int maxLevel;
    private EnchantmentDefinition definition = new EnchantmentDefinition(new HolderSet.Direct<>(List.of()), Optional.empty());
    private HolderSet<Enchantment> exclusiveSet = new HolderSet.Direct<>(List.of());

    public Enchantment(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    /** An enchantment with the items it applies to and the enchantments it excludes. */
    public Enchantment(int maxLevel, EnchantmentDefinition definition, HolderSet<Enchantment> exclusiveSet) {
        this.maxLevel = maxLevel;
        this.definition = definition;
        this.exclusiveSet = exclusiveSet;
    }

    public EnchantmentDefinition definition() {
        return definition;
    }

    public HolderSet<Enchantment> exclusiveSet() {
        return exclusiveSet;
    }

    /** The items an enchantment can go on, and those it is offered for (all supported when empty). */
    public record EnchantmentDefinition(HolderSet<Item> supportedItems, Optional<HolderSet<Item>> primaryItems) {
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
