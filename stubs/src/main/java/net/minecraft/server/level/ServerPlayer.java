// Stand-in for Minecraft's class net.minecraft.server.level.ServerPlayer, written for this project.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/**
 * A player on the server. {@code connection} is null until the player list places the player; its permissions are
 * the operator level the server's player list holds for the player's UUID. System messages are kept in a list and
 * passed to a settable sink.
 */
public class ServerPlayer extends Player implements CommandSource {
    private final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private ClientInformation clientInformation;
    private final List<Component> systemMessages = new ArrayList<>();
    private Consumer<Component> messageSink = message -> {
    };

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.clientInformation = information;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    public void updateOptions(ClientInformation information) {
        this.clientInformation = information;
    }

    @Override
    public GameType gameMode() {
        return gameMode.getGameModeForPlayer();
    }

    /** Changes the game mode; false when the player already is in it. */
    public boolean setGameMode(GameType mode) {
        return gameMode.changeGameModeForPlayer(mode);
    }

    public PermissionSet permissions() {
        return server.getProfilePermissions(getGameProfile());
    }

    public ServerStatsCounter getStats() {
        return server.getPlayerList().getPlayerStats(this);
    }

    public PlayerAdvancements getAdvancements() {
        return server.getPlayerList().getPlayerAdvancements(this);
    }

    /** A command source for this player: its permissions, its name, its messages. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, permissions(), getScoreboardName(), getDisplayName(), server, this);
    }

    @Override
    public void sendSystemMessage(Component message) {
        systemMessages.add(message);
        messageSink.accept(message);
    }

    /** Every system message this player received (stand-in only). */
    public List<Component> systemMessages() {
        return systemMessages;
    }

    public void setMessageSink(Consumer<Component> sink) {
        this.messageSink = sink;
    }
}
