// Stand-in for Minecraft's class net.minecraft.world.level.block.entity.trialspawner.TrialSpawnerStateData, written for this project.
package net.minecraft.world.level.block.entity.trialspawner;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.UUIDUtil;
import net.minecraft.world.level.SpawnData;

/**
 * Carries only the saved Packed record, unlike Minecraft's class, which also holds and updates the
 * live spawner state.
 */
public final class TrialSpawnerStateData {
    private TrialSpawnerStateData() {}

    /** The saved running state of a trial spawner. */
    public record Packed(Set<UUID> detectedPlayers, Set<UUID> currentMobs, long cooldownEndsAt, long nextMobSpawnsAt,
                         int totalMobsSpawned, Optional<SpawnData> nextSpawnData, Optional<net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable>> ejectingLootTable) {
        public static final MapCodec<Packed> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                UUIDUtil.CODEC_SET.optionalFieldOf("registered_players", Set.of()).forGetter(Packed::detectedPlayers),
                UUIDUtil.CODEC_SET.optionalFieldOf("current_mobs", Set.of()).forGetter(Packed::currentMobs),
                Codec.LONG.optionalFieldOf("cooldown_ends_at", 0L).forGetter(Packed::cooldownEndsAt),
                Codec.LONG.optionalFieldOf("next_mob_spawns_at", 0L).forGetter(Packed::nextMobSpawnsAt),
                Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("total_mobs_spawned", 0).forGetter(Packed::totalMobsSpawned),
                SpawnData.CODEC.optionalFieldOf("spawn_data").forGetter(Packed::nextSpawnData),
                net.minecraft.world.level.storage.loot.LootTable.KEY_CODEC.optionalFieldOf("ejecting_loot_table").forGetter(Packed::ejectingLootTable)
        ).apply(i, Packed::new));
    }
}
