// Stand-in for Minecraft's class net.minecraft.server.PlayerAdvancements, written for this project.
package net.minecraft.server;

import com.mojang.datafixers.DataFixer;
import java.nio.file.Path;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import org.jspecify.annotations.Nullable;

/** One player's advancement progress file. This stand-in tracks no progress; it only keeps what it was given. */
public class PlayerAdvancements {
    private final DataFixer dataFixer;
    private final PlayerList playerList;
    private final ServerAdvancementManager manager;
    private final Path playerSavePath;
    private @Nullable ServerPlayer player;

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
}
