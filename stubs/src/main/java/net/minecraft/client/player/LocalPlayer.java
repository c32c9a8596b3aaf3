// Stand-in for Minecraft's class net.minecraft.client.player.LocalPlayer, written for this project.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.level.GameType;

/**
 * The player of this client: a client copy of the server's player (its inventory and menus are what the host puts
 * there), with the connection it talks through. Its game mode and permissions are the server's, set by the host.
 */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    private GameType gameMode = GameType.SURVIVAL;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    @Override
    public GameType gameMode() {
        return gameMode;
    }

    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
        getAbilities().instabuild = gameMode == GameType.CREATIVE;
    }

    public PermissionSet permissions() {
        return connection.getSuggestionsProvider().permissions();
    }

    public boolean hasInfiniteMaterials() {
        return getAbilities().instabuild;
    }

    public boolean canUseGameMasterBlocks() {
        return getAbilities().instabuild && permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** Closes the open menu and tells the server. */
    @Override
    public void closeContainer() {
        connection.send(new ServerboundContainerClosePacket(containerMenu.containerId));
        super.closeContainer();
    }

    /** The eye position (standing eye height 1.62). */
    public net.minecraft.world.phys.Vec3 getEyePosition() {
        return new net.minecraft.world.phys.Vec3(getX(), getY() + 1.62, getZ());
    }

    /** The unit vector the player looks along, from its yaw and pitch in degrees. */
    public net.minecraft.world.phys.Vec3 getViewVector(float partialTick) {
        double pitch = Math.toRadians(getXRot());
        double yaw = Math.toRadians(-getYRot());
        double cos = Math.cos(pitch);
        return new net.minecraft.world.phys.Vec3(Math.sin(yaw) * cos, -Math.sin(pitch), Math.cos(yaw) * cos);
    }
}
