// Stand-in for Bukkit's interface org.bukkit.plugin.messaging.PluginMessageListener, written for this project.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

/** Receives plugin messages sent by a player's client on a channel. */
@FunctionalInterface
public interface PluginMessageListener {
    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
