// Stand-in for Minecraft's interface net.minecraft.world.level.storage.LevelData, written for this project.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A world's saved data: here only the world spawn. */
public interface LevelData {
    RespawnData getRespawnData();

    /** A respawn point: dimension, block position and facing. */
    record RespawnData(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {
        public static final RespawnData DEFAULT = new RespawnData(Level.OVERWORLD, new BlockPos(0, 64, 0), 0.0F, 0.0F);

        public static RespawnData of(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {
            return new RespawnData(dimension, pos.immutable(), yaw, pitch);
        }
    }
}
