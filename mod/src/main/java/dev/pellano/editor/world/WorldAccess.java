/*
 * Helpers for checks made before a live-world edit. isLoaded and canReachEntity work out a
 * condition, and loaded, reach, area and nonPlayer hand a failing condition to EditorSessions.fail
 * with a fixed code, so callers can write, for example, loaded(isLoaded(level, pos)).
 */
package dev.pellano.editor.world;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorSessions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Gameplay access checks that fail with an editor error. */
public final class WorldAccess {
    private WorldAccess() {
    }

    /**
     * Converts block X and Z to chunk coordinates before asking the chunk source, so block 37 maps
     * to chunk 2 and block -1 maps to chunk -1 because of the floor shift.
     */
    public static boolean isLoaded(Level level, BlockPos pos) {
        return level.getChunkSource().hasChunk(
                SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
    }

    public static void loaded(boolean loaded) {
        if (!loaded) {
            EditorSessions.fail("chunk_unloaded", EditorI18n.tr("cadeditor.message.worldaccess.d123142086"));
        }
    }

    /**
     * Uses no extra range tolerance. An ender dragon also counts as reachable when any one of its
     * part entities is in range, because its hitbox is split across those parts.
     */
    public static boolean canReachEntity(Player player, Entity entity) {
        if (player.isWithinEntityInteractionRange(entity, 0.0d)) {
            return true;
        }
        if (entity instanceof EnderDragon dragon) {
            for (EnderDragonPart part : dragon.getSubEntities()) {
                if (player.isWithinEntityInteractionRange(part, 0.0d)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void reach(boolean reachable) {
        if (!reachable) {
            EditorSessions.fail("out_of_reach", EditorI18n.tr("cadeditor.message.worldaccess.a24f0f9747"));
        }
    }

    public static void area(boolean allowed) {
        if (!allowed) {
            EditorSessions.fail("protected_area", EditorI18n.tr("cadeditor.message.worldaccess.222546142d"));
        }
    }

    /**
     * Inverted compared with the other checks: this one fails with player_target when the
     * condition is true, meaning the target is a player.
     */
    public static void nonPlayer(boolean playerTarget) {
        if (playerTarget) {
            EditorSessions.fail("player_target", EditorI18n.tr("cadeditor.message.worldaccess.6091e35e70"));
        }
    }
}
