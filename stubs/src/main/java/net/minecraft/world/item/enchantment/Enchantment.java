// Stand-in for Minecraft's record net.minecraft.world.item.enchantment.Enchantment, written for this project.
package net.minecraft.world.item.enchantment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

/**
 * An enchantment as its data file defines it (data/minecraft/enchantment/NAME.json): its maximum level, the items it
 * goes on and those it is offered for, and the enchantments it excludes. The item and enchantment sets are read from
 * the file when asked for, so the tags they name count as bound at that time.
 */
public final class Enchantment {
    /** A holder written as its id, resolved in the enchantment registry. */
    public static final Codec<Holder<Enchantment>> CODEC = Codec.lazyInitialized(() ->
            BuiltInRegistries.registryOf(Registries.ENCHANTMENT).holderByNameCodec());
    public static final int MAX_LEVEL = 255;

    private final JsonObject data;

    public Enchantment(JsonObject data) {
        this.data = data;
    }

    public EnchantmentDefinition definition() {
        return new EnchantmentDefinition(holders(Registries.ITEM, data.get("supported_items")),
                Optional.ofNullable(data.get("primary_items")).map(json -> holders(Registries.ITEM, json)));
    }

    public HolderSet<Enchantment> exclusiveSet() {
        return data.has("exclusive_set") ? holders(Registries.ENCHANTMENT, data.get("exclusive_set")) : HolderSet.empty();
    }

    /** A set written as in the data files: an id, a list of ids, or "#" and a tag id. */
    private static <T> HolderSet<T> holders(ResourceKey<? extends Registry<T>> registry, JsonElement json) {
        return RegistryCodecs.homogeneousList(registry).parse(JsonOps.INSTANCE, json).getOrThrow();
    }

    /** The items an enchantment can go on, and those it is offered for (all supported when empty). */
    public record EnchantmentDefinition(HolderSet<Item> supportedItems, Optional<HolderSet<Item>> primaryItems) {
    }

    public int getMaxLevel() {
        return data.get("max_level").getAsInt();
    }

    public int getMinLevel() {
        return 1;
    }

    @Override
    public String toString() {
        return "Enchantment " + BuiltInRegistries.registryOf(Registries.ENCHANTMENT).getKey(this);
    }
}
