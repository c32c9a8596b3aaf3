// Stand-in for Minecraft's class net.minecraft.server.network.ServerGamePacketListenerImpl, written for this project.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player's connection. Creating one sets {@code player.connection}. Sent packets are kept in a list and passed to a
 * settable sink. Incoming mod payloads go to one shared handler, which a loader's networking installs.
 */
public class ServerGamePacketListenerImpl implements PacketListener {
    private static volatile BiConsumer<ServerGamePacketListenerImpl, CustomPacketPayload> customPayloadHandler =
            (connection, payload) -> {
            };

    public final ServerPlayer player;
    private final MinecraftServer server;
    private final List<Packet<?>> sentPackets = new ArrayList<>();
    private Consumer<Packet<?>> sink = packet -> {
    };
    private boolean connected = true;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        player.connection = this;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public void send(Packet<?> packet) {
        sentPackets.add(packet);
        sink.accept(packet);
    }

    /** Every packet sent on this connection, in order (stand-in only). */
    public List<Packet<?>> sentPackets() {
        return sentPackets;
    }

    public void setSink(Consumer<Packet<?>> sink) {
        this.sink = sink;
    }

    /** A mod payload arriving from the client: handed to the installed handler. */
    public void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
        customPayloadHandler.accept(this, packet.payload());
    }

    public static void setCustomPayloadHandler(BiConsumer<ServerGamePacketListenerImpl, CustomPacketPayload> handler) {
        customPayloadHandler = handler;
    }

    public boolean isAcceptingMessages() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }
}
