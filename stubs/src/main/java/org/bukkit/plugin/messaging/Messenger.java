// Stand-in for Bukkit's interface org.bukkit.plugin.messaging.Messenger, written for this project.
package org.bukkit.plugin.messaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The plugin message channels of the server: which plugin may send on which channel, and who listens on which.
 * The server hands each message a client sends to {@link #dispatchIncomingMessage}.
 */
public class Messenger {
    private record Registration(Plugin plugin, PluginMessageListener listener) {
    }

    private final Map<Plugin, Set<String>> outgoing = new HashMap<>();
    private final Map<String, List<Registration>> incoming = new HashMap<>();

    public synchronized void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.computeIfAbsent(plugin, p -> new HashSet<>()).add(channel);
    }

    public synchronized void unregisterOutgoingPluginChannel(Plugin plugin) {
        outgoing.remove(plugin);
    }

    public synchronized boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.getOrDefault(plugin, Set.of()).contains(channel);
    }

    public synchronized void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.computeIfAbsent(channel, c -> new ArrayList<>()).add(new Registration(plugin, listener));
    }

    public synchronized void unregisterIncomingPluginChannel(Plugin plugin) {
        incoming.values().forEach(list -> list.removeIf(registration -> registration.plugin() == plugin));
    }

    /** Passes a message that arrived from the player's client to every listener of its channel. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        List<Registration> listeners;
        synchronized (this) {
            listeners = List.copyOf(incoming.getOrDefault(channel, List.of()));
        }
        for (Registration registration : listeners) registration.listener().onPluginMessageReceived(channel, source, message);
    }
}
