// Stand-in for Minecraft's class net.minecraft.server.PlayerAdvancements, written for this project.
package net.minecraft.server;

import com.mojang.datafixers.DataFixer;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import org.jspecify.annotations.Nullable;

/**
 * One player's advancement progress, kept in memory per advancement (the file is neither read nor written). Changed
 * advancements are remembered until {@link #flushDirty} sends them to the player.
 */
public class PlayerAdvancements {
    private final DataFixer dataFixer;
    private final PlayerList playerList;
    private final ServerAdvancementManager manager;
    private final Path playerSavePath;
    private @Nullable ServerPlayer player;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();
    private final Set<Identifier> dirty = new LinkedHashSet<>();

    public PlayerAdvancements(DataFixer dataFixer, PlayerList playerList, ServerAdvancementManager manager,
                              Path playerSavePath, @Nullable ServerPlayer player) {
        this.dataFixer = dataFixer;
        this.playerList = playerList;
        this.manager = manager;
        this.playerSavePath = playerSavePath;
        this.player = player;
    }

    public void setPlayer(ServerPlayer player) {
        this.player = player;
    }

    public @Nullable ServerPlayer player() {
        return player;
    }

    public Path playerSavePath() {
        return playerSavePath;
    }

    public void stopListening() {
    }

    /** The progress on the advancement, tracking its current criteria. */
    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        AdvancementProgress result = progress.computeIfAbsent(advancement, a -> new AdvancementProgress());
        result.update(advancement.value().criteria().keySet());
        return result;
    }

    /** Marks one criterion done; false when nothing changed. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        boolean changed = getOrStartProgress(advancement).grantProgress(criterion);
        if (changed) dirty.add(advancement.id());
        return changed;
    }

    /** Marks one criterion not done; false when nothing changed. */
    public boolean revoke(AdvancementHolder advancement, String criterion) {
        boolean changed = getOrStartProgress(advancement).revokeProgress(criterion);
        if (changed) dirty.add(advancement.id());
        return changed;
    }

    /** Sends the changed advancements to the player's connection (if any) and forgets that they changed. */
    public void flushDirty(ServerPlayer player, boolean showAdvancements) {
        if (dirty.isEmpty()) return;
        if (player.connection != null) player.connection.send(new ClientboundUpdateAdvancementsPacket(false, dirty));
        dirty.clear();
    }
}
