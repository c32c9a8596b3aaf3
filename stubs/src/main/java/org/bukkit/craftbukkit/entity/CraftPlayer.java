// Stand-in for CraftBukkit's class org.bukkit.craftbukkit.entity.CraftPlayer, written for this project.
package org.bukkit.craftbukkit.entity;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.DiscardedPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The Bukkit player over a server player. No permission plugin runs here, so no node is set: an unset node is granted
 * to operators only (the default of a node nobody declared).
 */
public class CraftPlayer implements Player {
    private final ServerPlayer handle;

    public CraftPlayer(ServerPlayer handle) {
        this.handle = handle;
    }

    public ServerPlayer getHandle() {
        return handle;
    }

    @Override
    public String getName() {
        return handle.getScoreboardName();
    }

    /** Listed by the server's player list. */
    @Override
    public boolean isOnline() {
        return handle.getServer().getPlayerList().getPlayer(handle.getUUID()) == handle;
    }

    /** Sends the bytes as a custom payload on the channel, on the player's connection. */
    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!Bukkit.getServer().getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Plugin " + source.getPluginMeta().getName()
                    + " tried to send on unregistered channel " + channel);
        }
        if (handle.connection == null) return;
        handle.connection.send(new ClientboundCustomPayloadPacket(new DiscardedPayload(Identifier.parse(channel), message.clone())));
    }

    @Override
    public boolean isPermissionSet(String node) {
        return false;
    }

    @Override
    public boolean hasPermission(String node) {
        return handle.getServer().getPlayerList().isOp(handle.getGameProfile());
    }
}
