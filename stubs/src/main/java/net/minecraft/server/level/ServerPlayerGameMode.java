// Stand-in for Minecraft's class net.minecraft.server.level.ServerPlayerGameMode, written for this project.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;
import org.jspecify.annotations.Nullable;

/** A player's current and previous game mode; setting a mode sets the abilities it gives. */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.DEFAULT_MODE;
    private @Nullable GameType previousGameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /** Switches to {@code mode}, remembering the old one; false when already in it. */
    public boolean changeGameModeForPlayer(GameType mode) {
        if (mode == gameModeForPlayer) return false;
        setGameModeForPlayer(mode, gameModeForPlayer);
        return true;
    }

    public void setGameModeForPlayer(GameType mode, @Nullable GameType previous) {
        this.previousGameModeForPlayer = previous;
        this.gameModeForPlayer = mode;
        mode.updatePlayerAbilities(player.getAbilities());
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    public @Nullable GameType getPreviousGameModeForPlayer() {
        return previousGameModeForPlayer;
    }

    public boolean isCreative() {
        return gameModeForPlayer.isCreative();
    }

    public boolean isSurvival() {
        return gameModeForPlayer.isSurvival();
    }
}
