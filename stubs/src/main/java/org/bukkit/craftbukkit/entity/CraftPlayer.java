// Stand-in for CraftBukkit's class org.bukkit.craftbukkit.entity.CraftPlayer, written for this project.
package org.bukkit.craftbukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.DiscardedPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

/**
 * The Bukkit player over a server player. Its permission nodes are set through attachments ({@link #addAttachment}); a
 * node set by a later attachment overrides an earlier one. An unset node is granted to operators only (the default of
 * a node nobody declared).
 */
public class CraftPlayer implements Player {
    private final ServerPlayer handle;
    private final List<PermissionAttachment> attachments = new ArrayList<>();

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

    /** A new attachment of the plugin's, on this player: the nodes it sets decide for this player. */
    public PermissionAttachment addAttachment(Plugin plugin) {
        Objects.requireNonNull(plugin, "Plugin cannot be null");
        PermissionAttachment attachment = new PermissionAttachment();
        attachments.add(attachment);
        return attachment;
    }

    @Override
    public boolean isPermissionSet(String node) {
        return setValue(node) != null;
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean set = setValue(node);
        return set != null ? set : handle.getServer().getPlayerList().isOp(handle.getGameProfile());
    }

    /** The node's value in the last attachment that sets it, or null. */
    private @Nullable Boolean setValue(String node) {
        Boolean value = null;
        for (PermissionAttachment attachment : attachments) {
            Boolean set = attachment.getPermissions().get(node.toLowerCase(Locale.ROOT));
            if (set != null) value = set;
        }
        return value;
    }
}
