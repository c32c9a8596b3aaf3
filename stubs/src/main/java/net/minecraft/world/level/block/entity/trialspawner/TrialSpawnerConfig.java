// Stand-in for Minecraft's class net.minecraft.world.level.block.entity.trialspawner.TrialSpawnerConfig, written for this project.
package net.minecraft.world.level.block.entity.trialspawner;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.level.SpawnData;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;

/** A trial spawner configuration, known by its registry id; its values default to the plain trial spawner's. */
public class TrialSpawnerConfig {
    public static final TrialSpawnerConfig DEFAULT = new TrialSpawnerConfig(4, 6.0F, 2.0F, 2.0F, 1.0F, 40,
            WeightedList.of(), WeightedList.of(BuiltInLootTables.SPAWNER_TRIAL_CHAMBER_CONSUMABLES),
            BuiltInLootTables.SPAWNER_TRIAL_ITEMS_TO_DROP_WHEN_OMINOUS);
    public static final Codec<TrialSpawnerConfig> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(1, 128).optionalFieldOf("spawn_range", DEFAULT.spawnRange).forGetter(TrialSpawnerConfig::spawnRange),
            Codec.floatRange(0.0F, Float.MAX_VALUE).optionalFieldOf("total_mobs", DEFAULT.totalMobs).forGetter(TrialSpawnerConfig::totalMobs),
            Codec.floatRange(0.0F, Float.MAX_VALUE).optionalFieldOf("simultaneous_mobs", DEFAULT.simultaneousMobs).forGetter(TrialSpawnerConfig::simultaneousMobs),
            Codec.floatRange(0.0F, Float.MAX_VALUE).optionalFieldOf("total_mobs_added_per_player", DEFAULT.totalMobsAddedPerPlayer).forGetter(TrialSpawnerConfig::totalMobsAddedPerPlayer),
            Codec.floatRange(0.0F, Float.MAX_VALUE).optionalFieldOf("simultaneous_mobs_added_per_player", DEFAULT.simultaneousMobsAddedPerPlayer).forGetter(TrialSpawnerConfig::simultaneousMobsAddedPerPlayer),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("ticks_between_spawn", DEFAULT.ticksBetweenSpawn).forGetter(TrialSpawnerConfig::ticksBetweenSpawn),
            SpawnData.LIST_CODEC.optionalFieldOf("spawn_potentials", WeightedList.of()).forGetter(TrialSpawnerConfig::spawnPotentialsDefinition),
            WeightedList.codec(LootTable.KEY_CODEC).optionalFieldOf("loot_tables_to_eject", DEFAULT.lootTablesToEject).forGetter(TrialSpawnerConfig::lootTablesToEject),
            LootTable.KEY_CODEC.optionalFieldOf("items_to_drop_when_ominous", DEFAULT.itemsToDropWhenOminous).forGetter(TrialSpawnerConfig::itemsToDropWhenOminous)
    ).apply(i, TrialSpawnerConfig::new));

    private final int spawnRange;
    private final float totalMobs;
    private final float simultaneousMobs;
    private final float totalMobsAddedPerPlayer;
    private final float simultaneousMobsAddedPerPlayer;
    private final int ticksBetweenSpawn;
    private final WeightedList<SpawnData> spawnPotentialsDefinition;
    private final WeightedList<ResourceKey<LootTable>> lootTablesToEject;
    private final ResourceKey<LootTable> itemsToDropWhenOminous;

    public TrialSpawnerConfig(int spawnRange, float totalMobs, float simultaneousMobs, float totalMobsAddedPerPlayer,
                              float simultaneousMobsAddedPerPlayer, int ticksBetweenSpawn, WeightedList<SpawnData> spawnPotentialsDefinition,
                              WeightedList<ResourceKey<LootTable>> lootTablesToEject, ResourceKey<LootTable> itemsToDropWhenOminous) {
        this.spawnRange = spawnRange;
        this.totalMobs = totalMobs;
        this.simultaneousMobs = simultaneousMobs;
        this.totalMobsAddedPerPlayer = totalMobsAddedPerPlayer;
        this.simultaneousMobsAddedPerPlayer = simultaneousMobsAddedPerPlayer;
        this.ticksBetweenSpawn = ticksBetweenSpawn;
        this.spawnPotentialsDefinition = spawnPotentialsDefinition;
        this.lootTablesToEject = lootTablesToEject;
        this.itemsToDropWhenOminous = itemsToDropWhenOminous;
    }

    /**
     * Record-style accessors, but as a plain class it has identity equals and hashCode, unlike
     * Minecraft's record, and none of its methods that scale mob counts by player count.
     */
    public int spawnRange() { return spawnRange; }
    public float totalMobs() { return totalMobs; }
    public float simultaneousMobs() { return simultaneousMobs; }
    public float totalMobsAddedPerPlayer() { return totalMobsAddedPerPlayer; }
    public float simultaneousMobsAddedPerPlayer() { return simultaneousMobsAddedPerPlayer; }
    public int ticksBetweenSpawn() { return ticksBetweenSpawn; }
    public WeightedList<SpawnData> spawnPotentialsDefinition() { return spawnPotentialsDefinition; }
    public WeightedList<ResourceKey<LootTable>> lootTablesToEject() { return lootTablesToEject; }
    public ResourceKey<LootTable> itemsToDropWhenOminous() { return itemsToDropWhenOminous; }
}
