/*
 * Holds default Platform implementations shared by loaders. The ender chest size is read from a
 * freshly built container, and the game mode is changed through the player's own game-mode
 * handler. Detached players are ServerPlayers built outside the normal join path. detachedPlayer
 * first places the given stats and advancements in the PlayerList maps under the profile id, and
 * releaseDetachedPlayer removes them by UUID. Each detached player must therefore be released once
 * it is no longer used.
 */
package dev.pellano.editor.platform;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.level.GameType;

/** Mod-loader subsystem contract with shared default implementations. */
public interface ModPlatform extends Platform {

    @Override
    default int enderChestSize() {
        // Builds a throwaway container just to read its size.
        return new PlayerEnderChestContainer().getContainerSize();
    }

    @Override
    default void setGameModeQuietly(final ServerPlayer player, final GameType mode) {
        // The player's current mode is passed as the previous mode.
        player.gameMode.setGameModeForPlayer(mode, player.gameMode());
    }

    @Override
    default ServerPlayer detachedPlayer(final MinecraftServer server, final ServerLevel level,
                                        final GameProfile profile, final ServerStatsCounter stats,
                                        final PlayerAdvancements advancements) {
        final PlayerList list = server.getPlayerList();
        // Refuses to run if either map already has an entry for the id, so it never overwrites
        // another player's stats or advancements.
        if (list.stats.containsKey(profile.id()) || list.advancements.containsKey(profile.id())) {
            throw new IllegalStateException("Temporary player already exists");
        }
        // Both entries are put in place before the player is built.
        list.stats.put(profile.id(), stats);
        list.advancements.put(profile.id(), advancements);
        try {
            return new ServerPlayer(server, level, profile, ClientInformation.createDefault());
        } catch (RuntimeException | Error error) {
            list.stats.remove(profile.id());
            list.advancements.remove(profile.id());
            throw error;
        }
    }

    @Override
    default void releaseDetachedPlayer(final ServerPlayer player) {
        // Removes by the player's UUID without checking that the stored objects are the ones
        // passed to detachedPlayer.
        PlayerList list = player.level().getServer().getPlayerList();
        list.stats.remove(player.getUUID());
        list.advancements.remove(player.getUUID());
    }
}
