// Stand-in for Minecraft's class net.minecraft.world.level.block.entity.trialspawner.TrialSpawner, written for this project.
package net.minecraft.world.level.block.entity.trialspawner;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;

public final class TrialSpawner {
    private TrialSpawner() {}

    /** The saved settings of a trial spawner: its normal and ominous configs and its ranges. */
    public record FullConfig(Holder<TrialSpawnerConfig> normal, Holder<TrialSpawnerConfig> ominous, int targetCooldownLength, int requiredPlayerRange) {
        public static final FullConfig DEFAULT = new FullConfig(Holder.direct(TrialSpawnerConfig.DEFAULT), Holder.direct(TrialSpawnerConfig.DEFAULT), 36000, 14);
        /**
         * Reads only inline configs, unlike Minecraft's, which also accepts a registry id for each
         * config.
         */
        private static final Codec<Holder<TrialSpawnerConfig>> CONFIG = TrialSpawnerConfig.DIRECT_CODEC.xmap(Holder::direct, Holder::value);
        public static final MapCodec<FullConfig> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                CONFIG.optionalFieldOf("normal_config", DEFAULT.normal).forGetter(FullConfig::normal),
                CONFIG.optionalFieldOf("ominous_config", DEFAULT.ominous).forGetter(FullConfig::ominous),
                Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("target_cooldown_length", 36000).forGetter(FullConfig::targetCooldownLength),
                Codec.intRange(1, 128).optionalFieldOf("required_player_range", 14).forGetter(FullConfig::requiredPlayerRange)
        ).apply(i, FullConfig::new));
    }
}
