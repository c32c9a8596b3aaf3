// Stand-in for Minecraft's class net.minecraft.world.level.block.entity.trialspawner.TrialSpawnerConfig, written for this project.
package net.minecraft.world.level.block.entity.trialspawner;

/** A trial spawner configuration, known by its registry id. */
public class TrialSpawnerConfig {
}
