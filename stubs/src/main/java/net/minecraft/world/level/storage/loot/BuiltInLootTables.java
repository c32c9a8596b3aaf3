// Stand-in for Minecraft's class net.minecraft.world.level.storage.loot.BuiltInLootTables, written for this project.
package net.minecraft.world.level.storage.loot;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The built-in loot table ids the project names. */
public final class BuiltInLootTables {
    /**
     * Only these four ids are declared here, unlike Minecraft's class, which holds the full set of
     * built-in loot table keys.
     */
    public static final ResourceKey<LootTable> TRIAL_CHAMBERS_REWARD = key("chests/trial_chambers/reward");
    public static final ResourceKey<LootTable> EQUIPMENT_TRIAL_CHAMBER = key("equipment/trial_chamber");
    public static final ResourceKey<LootTable> SPAWNER_TRIAL_CHAMBER_CONSUMABLES = key("spawners/trial_chamber/consumables");
    public static final ResourceKey<LootTable> SPAWNER_TRIAL_ITEMS_TO_DROP_WHEN_OMINOUS = key("spawners/trial_chamber/items_to_drop_when_ominous");

    private BuiltInLootTables() {}

    private static ResourceKey<LootTable> key(String path) {
        return ResourceKey.create(Registries.LOOT_TABLE, Identifier.withDefaultNamespace(path));
    }
}
