package cn.nordanex.cadeditorpaper;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerStatsCounter;

/**
 * A server player that reports the given statistics and advancements instead of
 * looking them up on the server.
 */
public final class DetachedPlayer extends ServerPlayer {

    private final ServerStatsCounter detachedStats;
    private final PlayerAdvancements detachedAdvancements;

    /**
     * Assigning fields before super(...) needs a Java release with statements before the super
     * call.
     */
    private DetachedPlayer(MinecraftServer server, ServerLevel level, GameProfile profile,
            ServerStatsCounter stats, PlayerAdvancements advancements) {
        // Set before the super constructor so the overrides below already see them.
        this.detachedStats = stats;
        this.detachedAdvancements = advancements;
        // Default client information is used because there is no client behind this player.
        super(server, level, profile, ClientInformation.createDefault());
    }

    public static ServerPlayer create(MinecraftServer server, ServerLevel level, GameProfile profile,
            ServerStatsCounter stats, PlayerAdvancements advancements) {
        return new DetachedPlayer(server, level, profile, stats, advancements);
    }

    /**
     * Both getters return only the supplied objects.
     */
    @Override
    public ServerStatsCounter getStats() {
        return this.detachedStats;
    }

    @Override
    public PlayerAdvancements getAdvancements() {
        return this.detachedAdvancements;
    }
}
