// Stand-in for Bukkit's interface org.bukkit.entity.Player, written for this project.
package org.bukkit.entity;

import org.bukkit.plugin.Plugin;

/** A player as plugins see it. */
public interface Player {
    String getName();

    boolean isOnline();

    /** Sends a plugin message to the player's client; the plugin must have registered the channel as outgoing. */
    void sendPluginMessage(Plugin source, String channel, byte[] message);

    /** Whether the node is set for this player (not just its default). */
    boolean isPermissionSet(String node);

    boolean hasPermission(String node);
}
