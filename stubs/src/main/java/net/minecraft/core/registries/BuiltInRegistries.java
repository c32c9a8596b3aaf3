// Stand-in for Minecraft's class net.minecraft.core.registries.BuiltInRegistries, written for this project.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.stats.StatType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.consume_effects.ConsumeEffect;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * The game's registries. Every registry is created first; then Bootstrap loads the classes that
 * register the values, fills the registries that the game reads from data packs (enchantments, trims;
 * trial spawner configs and paintings stay empty) and binds the tags. Those are plain registries here
 * and are listed in REGISTRY as well.
 */
public final class BuiltInRegistries {
    public static final Registry<Registry<?>> REGISTRY = new MappedRegistry<>(ResourceKey.createRegistryKey(Registries.ROOT_REGISTRY_NAME));

    public static final Registry<Item> ITEM = registryOf(Registries.ITEM);
    public static final Registry<Block> BLOCK = registryOf(Registries.BLOCK);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = registryOf(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<EntityType<?>> ENTITY_TYPE = registryOf(Registries.ENTITY_TYPE);
    public static final Registry<MobEffect> MOB_EFFECT = registryOf(Registries.MOB_EFFECT);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = registryOf(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<Attribute> ATTRIBUTE = registryOf(Registries.ATTRIBUTE);
    public static final Registry<SoundEvent> SOUND_EVENT = registryOf(Registries.SOUND_EVENT);
    public static final Registry<Potion> POTION = registryOf(Registries.POTION);
    public static final Registry<StatType<?>> STAT_TYPE = registryOf(Registries.STAT_TYPE);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = registryOf(Registries.CREATIVE_MODE_TAB);
    public static final Registry<ConsumeEffect.Type<?>> CONSUME_EFFECT_TYPE = registryOf(Registries.CONSUME_EFFECT_TYPE);
    public static final Registry<VillagerProfession> VILLAGER_PROFESSION = registryOf(Registries.VILLAGER_PROFESSION);

    static {
        registryOf(Registries.ENCHANTMENT);
        registryOf(Registries.TRIM_MATERIAL);
        registryOf(Registries.TRIM_PATTERN);
        registryOf(Registries.TRIAL_SPAWNER_CONFIG);
        registryOf(Registries.PAINTING_VARIANT);
        Bootstrap.bootStrap();
    }

    private BuiltInRegistries() {
    }

    /**
     * The registry named by a key, created empty and listed in REGISTRY the first time it is asked
     * for. Value holders register with Registry.register(BuiltInRegistries.registryOf(key), ...).
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> Registry<T> registryOf(ResourceKey<? extends Registry<T>> key) {
        Registry<?> existing = REGISTRY.getValue(key.identifier());
        if (existing != null) return (Registry<T>) existing;
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        ((MappedRegistry<Registry<?>>) REGISTRY).register(ResourceKey.create(REGISTRY.key(), key.identifier()), registry);
        return registry;
    }

    /** Makes sure the values are registered (the static initializer runs Bootstrap). */
    public static void bootStrap() {
        Bootstrap.bootStrap();
    }
}
