// Stand-in for Minecraft's class net.minecraft.server.players.PlayerList, written for this project.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.level.storage.LevelResource;
import org.jspecify.annotations.Nullable;

/**
 * The players on the server, their operator levels (0 unless set) and their stats and advancements by UUID.
 */
public class PlayerList {
    public final Map<UUID, ServerStatsCounter> stats = new HashMap<>();
    public final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Map<UUID, PermissionLevel> operators = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Joins the player: gives it a connection (if it has none) and lists it. */
    public void placeNewPlayer(ServerPlayer player) {
        if (player.connection == null) new ServerGamePacketListenerImpl(server, player);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
    }

    /** Removes the player from the list (its connection is left as it is). */
    public void remove(ServerPlayer player) {
        players.remove(player);
        playersByUUID.remove(player.getUUID(), player);
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public @Nullable ServerPlayer getPlayer(UUID id) {
        return playersByUUID.get(id);
    }

    /** Matches names ignoring case, like the game. */
    public @Nullable ServerPlayer getPlayerByName(String name) {
        String wanted = name.toLowerCase(Locale.ROOT);
        for (ServerPlayer player : players) {
            if (player.getGameProfile().name().toLowerCase(Locale.ROOT).equals(wanted)) return player;
        }
        return null;
    }

    // ---- operators ----

    public void op(GameProfile profile) {
        operators.put(profile.id(), PermissionLevel.OWNERS);
    }

    public void deop(GameProfile profile) {
        operators.remove(profile.id());
    }

    public boolean isOp(GameProfile profile) {
        return operators.containsKey(profile.id());
    }

    /** Sets the operator level (0..4) of a UUID; 0 removes it (stand-in only). */
    public void setPermissionLevel(UUID id, int level) {
        if (level <= 0) operators.remove(id);
        else operators.put(id, PermissionLevel.byId(level));
    }

    public PermissionLevel getPermissionLevel(UUID id) {
        return operators.getOrDefault(id, PermissionLevel.ALL);
    }

    // ---- stats and advancements ----

    public ServerStatsCounter getPlayerStats(ServerPlayer player) {
        return stats.computeIfAbsent(player.getUUID(), id -> new ServerStatsCounter(server,
                server.getWorldPath(LevelResource.PLAYER_STATS_DIR).resolve(id + ".json")));
    }

    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        return advancements.computeIfAbsent(player.getUUID(), id -> {
            Path file = server.getWorldPath(LevelResource.PLAYER_ADVANCEMENTS_DIR).resolve(id + ".json");
            return new PlayerAdvancements(server.getFixerUpper(), this,
                    server.getAdvancements(), file, player);
        });
    }
}
