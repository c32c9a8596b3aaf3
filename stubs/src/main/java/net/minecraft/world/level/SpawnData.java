// Stand-in for Minecraft's record net.minecraft.world.level.SpawnData, written for this project.
package net.minecraft.world.level;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.random.WeightedList;

/** What a spawner spawns: the entity's saved data, and optional spawn rules and equipment kept as saved. */
public record SpawnData(CompoundTag entityToSpawn, Optional<CompoundTag> customSpawnRules, Optional<CompoundTag> equipment) {
    public static final Codec<SpawnData> CODEC = RecordCodecBuilder.create(i -> i.group(
            CompoundTag.CODEC.fieldOf("entity").forGetter(SpawnData::entityToSpawn),
            CompoundTag.CODEC.optionalFieldOf("custom_spawn_rules").forGetter(SpawnData::customSpawnRules),
            CompoundTag.CODEC.optionalFieldOf("equipment").forGetter(SpawnData::equipment)
    ).apply(i, SpawnData::new));
    public static final Codec<WeightedList<SpawnData>> LIST_CODEC = WeightedList.codec(CODEC);

    public SpawnData() {
        this(new CompoundTag(), Optional.empty(), Optional.empty());
    }

    public CompoundTag getEntityToSpawn() {
        return entityToSpawn;
    }
}
