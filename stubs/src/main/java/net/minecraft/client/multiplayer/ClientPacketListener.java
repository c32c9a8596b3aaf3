// Stand-in for Minecraft's class net.minecraft.client.multiplayer.ClientPacketListener, written for this project.
package net.minecraft.client.multiplayer;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestions;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.client.DebugQueryHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.flag.FeatureFlagSet;

/**
 * The client's connection to a server. Packets sent are kept and passed to a settable sink (the host delivers them
 * to the server). Incoming mod payloads ({@link #handleCustomPayload}) go to one shared handler that a loader's
 * networking installs. Holds the client's copy of the command tree (set by the host), the payload channels the
 * server accepts, and the session's registries.
 */
public class ClientPacketListener implements PacketListener {
    private static volatile BiConsumer<ClientPacketListener, CustomPacketPayload> customPayloadHandler =
            (connection, payload) -> {
            };

    private final Minecraft minecraft;
    private final RegistryAccess.Frozen registryAccess;
    private final List<Packet<?>> sentPackets = new ArrayList<>();
    private final Set<Identifier> channels = new HashSet<>();
    private final DebugQueryHandler debugQueryHandler = new DebugQueryHandler(this);
    private final SessionSearchTrees searchTrees = new SessionSearchTrees();
    private Consumer<Packet<?>> sink = packet -> {
    };
    private Function<String, CompletableFuture<Suggestions>> serverSuggestions =
            input -> Suggestions.empty();
    private CommandDispatcher<ClientSuggestionProvider> commands = new CommandDispatcher<>();
    private ClientSuggestionProvider suggestionsProvider;
    private FeatureFlagSet enabledFeatures = FeatureFlagSet.of();

    public ClientPacketListener(Minecraft minecraft, RegistryAccess.Frozen registryAccess, PermissionSet permissions) {
        this.minecraft = minecraft;
        this.registryAccess = registryAccess;
        this.suggestionsProvider = new ClientSuggestionProvider(this, minecraft, permissions);
    }

    public void send(Packet<?> packet) {
        sentPackets.add(packet);
        sink.accept(packet);
    }

    /** Sends a command (without its slash) to the server. */
    public void sendCommand(String command) {
        send(new ServerboundChatCommandPacket(command));
    }

    public void sendChat(String message) {
        send(new ServerboundChatPacket(message));
    }

    /** Every packet sent, in order (stand-in only). */
    public List<Packet<?>> sentPackets() {
        return List.copyOf(sentPackets);
    }

    public void setSink(Consumer<Packet<?>> sink) {
        this.sink = sink;
    }

    /** A mod payload from the server. */
    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
        customPayloadHandler.accept(this, packet.payload());
    }

    public static void setCustomPayloadHandler(BiConsumer<ClientPacketListener, CustomPacketPayload> handler) {
        customPayloadHandler = handler;
    }

    /** Whether the server declared that it accepts this payload channel. */
    public boolean hasChannel(Identifier id) {
        return channels.contains(id);
    }

    public void addChannel(Identifier id) {
        channels.add(id);
    }

    public CommandDispatcher<ClientSuggestionProvider> getCommands() {
        return commands;
    }

    /** The command tree the server sent (the host builds it). */
    public void setCommands(CommandDispatcher<ClientSuggestionProvider> commands) {
        this.commands = commands;
    }

    public ClientSuggestionProvider getSuggestionsProvider() {
        return suggestionsProvider;
    }

    /** The player's permissions changed (the server's answer to an op change). */
    public void setPermissions(PermissionSet permissions) {
        this.suggestionsProvider = new ClientSuggestionProvider(this, minecraft, permissions);
    }

    /** Asks the server to complete a command line (answered by the host's function). */
    public CompletableFuture<Suggestions> requestServerSuggestions(String input) {
        return serverSuggestions.apply(input);
    }

    public void setServerSuggestions(Function<String, CompletableFuture<Suggestions>> serverSuggestions) {
        this.serverSuggestions = serverSuggestions;
    }

    public DebugQueryHandler getDebugQueryHandler() {
        return debugQueryHandler;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public FeatureFlagSet enabledFeatures() {
        return enabledFeatures;
    }

    public void setEnabledFeatures(FeatureFlagSet enabledFeatures) {
        this.enabledFeatures = enabledFeatures;
    }

    public SessionSearchTrees searchTrees() {
        return searchTrees;
    }

    public Minecraft minecraft() {
        return minecraft;
    }
}
