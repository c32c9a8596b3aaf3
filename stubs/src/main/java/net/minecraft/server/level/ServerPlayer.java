// Stand-in for Minecraft's class net.minecraft.server.level.ServerPlayer, written for this project.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.stats.ServerRecipeBook;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import org.jspecify.annotations.Nullable;

/**
 * A player on the server. {@code connection} is null until the player list places the player; its permissions are
 * the operator level the server's player list holds for the player's UUID. System messages are kept in a list and
 * passed to a settable sink. Also saved: playerGameType, Dimension and the respawn point ("respawn").
 */
public class ServerPlayer extends Player implements CommandSource {
    private final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private ClientInformation clientInformation;
    private final List<Component> systemMessages = new ArrayList<>();
    private Consumer<Component> messageSink = message -> {
    };
    private final ServerRecipeBook recipeBook;
    private @Nullable RespawnConfig respawnConfig;

    /** Where the player respawns, and whether it respawns there even without a bed or anchor. */
    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.clientInformation = information;
        this.recipeBook = new ServerRecipeBook(server.getRecipeManager()::listDisplaysForRecipe);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    private org.bukkit.craftbukkit.entity.@Nullable CraftPlayer bukkitEntity;

    /** The Bukkit player over this player, made on first use (Paper's member). */
    public org.bukkit.craftbukkit.entity.CraftPlayer getBukkitEntity() {
        if (bukkitEntity == null) bukkitEntity = new org.bukkit.craftbukkit.entity.CraftPlayer(this);
        return bukkitEntity;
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

    public ServerRecipeBook getRecipeBook() {
        return recipeBook;
    }

    public @Nullable RespawnConfig getRespawnConfig() {
        return respawnConfig;
    }

    /** Sets (or, with null, clears) the respawn point; the message flag is accepted and unused here. */
    public void setRespawnPosition(@Nullable RespawnConfig config, boolean sendMessage) {
        this.respawnConfig = config;
    }

    /** Sends the abilities to the client. */
    @Override
    public void onUpdateAbilities() {
        Abilities abilities = getAbilities();
        if (connection != null) connection.send(new ClientboundPlayerAbilitiesPacket(abilities.invulnerable, abilities.flying,
                abilities.mayfly, abilities.instabuild, abilities.getFlyingSpeed(), abilities.getWalkingSpeed()));
    }

    /**
     * Moves the player to the position in the level (the relative flags are not applied here: positions are absolute).
     * False when the position is not a finite number.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<?> relatives, float yaw, float pitch,
                              boolean resetCamera) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return false;
        if (level != level()) setLevel(level);
        setPos(x, y, z);
        setYRot(yaw);
        setXRot(Math.max(-90.0F, Math.min(90.0F, pitch)));
        return true;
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

    // ---- save and load ----

    @Override
    protected void readData(CompoundTag tag) {
        // The mode first: it sets default abilities, which the saved abilities then replace.
        if (tag.contains("playerGameType")) {
            GameType mode = GameType.byId(takeInt(tag, "playerGameType", 0));
            int previous = takeInt(tag, "previousPlayerGameType", -1);
            gameMode.setGameModeForPlayer(mode, previous < 0 ? null : GameType.byId(previous));
        }
        super.readData(tag);
        tag.remove("Dimension");
        respawnConfig = null;
        tag.getCompound("respawn").ifPresent(respawn -> {
            Identifier dimension = Identifier.tryParse(respawn.getStringOr("dimension", "minecraft:overworld"));
            int[] pos = respawn.getIntArray("pos").orElse(new int[0]);
            if (dimension != null && pos.length == 3) {
                respawnConfig = new RespawnConfig(LevelData.RespawnData.of(ResourceKey.create(Registries.DIMENSION, dimension),
                        new BlockPos(pos[0], pos[1], pos[2]), respawn.getFloatOr("yaw", 0.0F), respawn.getFloatOr("pitch", 0.0F)),
                        respawn.getBooleanOr("forced", false));
            }
        });
        tag.remove("respawn");
    }

    @Override
    protected void writeData(CompoundTag tag) {
        super.writeData(tag);
        tag.putString("Dimension", level().dimension().identifier().toString());
        tag.putInt("playerGameType", gameMode().getId());
        GameType previous = gameMode.getPreviousGameModeForPlayer();
        if (previous != null) tag.putInt("previousPlayerGameType", previous.getId());
        if (respawnConfig != null) {
            LevelData.RespawnData data = respawnConfig.respawnData();
            CompoundTag respawn = new CompoundTag();
            respawn.putString("dimension", data.dimension().identifier().toString());
            respawn.put("pos", new IntArrayTag(new int[] {data.pos().getX(), data.pos().getY(), data.pos().getZ()}));
            respawn.putFloat("yaw", data.yaw());
            respawn.putFloat("pitch", data.pitch());
            respawn.putBoolean("forced", respawnConfig.forced());
            tag.put("respawn", respawn);
        }
    }
}
