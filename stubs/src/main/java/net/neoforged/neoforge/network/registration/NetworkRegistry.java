// Stand-in for NeoForge's class net.neoforged.neoforge.network.registration.NetworkRegistry, written for this project.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The registered play payload types, per direction. Every payload crosses the "wire" as in the game: written with its
 * registered codec and read back (so codec limits apply). A received payload is handed to its handler on the server
 * thread (queued with {@code server.execute}); sent ones become a ClientboundCustomPayloadPacket on the connection.
 * On the client, a server-to-client payload goes to the handler the client registered, on the game thread (queued with
 * {@code Minecraft.execute}); payloads the client sends become a ServerboundCustomPayloadPacket on its connection.
 */
public final class NetworkRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkRegistry.class);
    private static final Map<Identifier, Entry> CLIENTBOUND = new HashMap<>();
    private static final Map<Identifier, Entry> SERVERBOUND = new HashMap<>();
    private static final Map<Identifier, IPayloadHandler<?>> CLIENT_HANDLERS = new HashMap<>();

    private record Entry(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, @Nullable IPayloadHandler<?> handler,
                         String version, boolean optional) {
    }

    private NetworkRegistry() {
    }

    static synchronized void register(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
                                      @Nullable IPayloadHandler<?> handler, boolean toClient, String version, boolean optional) {
        Map<Identifier, Entry> table = toClient ? CLIENTBOUND : SERVERBOUND;
        if (table.containsKey(type.id())) throw new IllegalStateException("Payload " + type.id() + " is already registered");
        table.put(type.id(), new Entry(codec, handler, version, optional));
        if (!toClient) ServerGamePacketListenerImpl.setCustomPayloadHandler(NetworkRegistry::receive);
    }

    /** The client's handler of a server-to-client payload type (throws if the type is not registered to the client). */
    public static synchronized void registerClientHandler(CustomPacketPayload.Type<?> type, IPayloadHandler<?> handler) {
        if (!CLIENTBOUND.containsKey(type.id())) throw new IllegalArgumentException("Payload " + type.id() + " is not registered to the client");
        if (CLIENT_HANDLERS.containsKey(type.id())) throw new IllegalStateException("Payload " + type.id() + " already has a client handler");
        CLIENT_HANDLERS.put(type.id(), handler);
        ClientPacketListener.setCustomPayloadHandler(NetworkRegistry::receiveOnClient);
    }

    /** Sends a payload from the client (throws if its type is not registered to the server or its codec refuses it). */
    public static void sendToServer(ClientPacketListener connection, CustomPacketPayload payload) {
        Entry entry;
        synchronized (NetworkRegistry.class) {
            entry = SERVERBOUND.get(payload.type().id());
        }
        if (entry == null) throw new IllegalArgumentException("Payload " + payload.type().id() + " is not registered to the server");
        connection.send(new ServerboundCustomPayloadPacket(overWire(entry, payload, connection.registryAccess())));
    }

    /** The codec of a registered client-to-server payload type, or null (stand-in only: a client writes with it). */
    public static synchronized @Nullable StreamCodec<? super RegistryFriendlyByteBuf, ?> serverboundCodec(Identifier id) {
        Entry entry = SERVERBOUND.get(id);
        return entry == null ? null : entry.codec();
    }

    /** The codec of a registered server-to-client payload type, or null (stand-in only: a client reads with it). */
    public static synchronized @Nullable StreamCodec<? super RegistryFriendlyByteBuf, ?> clientboundCodec(Identifier id) {
        Entry entry = CLIENTBOUND.get(id);
        return entry == null ? null : entry.codec();
    }

    /** Sends a payload to the player (throws if its type is not registered to the client or its codec refuses it). */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (player.connection == null) throw new IllegalStateException("Player " + player.getScoreboardName() + " has no connection");
        Entry entry;
        synchronized (NetworkRegistry.class) {
            entry = CLIENTBOUND.get(payload.type().id());
        }
        if (entry == null) throw new IllegalArgumentException("Payload " + payload.type().id() + " is not registered to the client");
        player.connection.send(new ClientboundCustomPayloadPacket(overWire(entry, payload, player)));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void receive(ServerGamePacketListenerImpl connection, CustomPacketPayload payload) {
        Entry entry;
        synchronized (NetworkRegistry.class) {
            entry = SERVERBOUND.get(payload.type().id());
        }
        if (entry == null || entry.handler() == null) {
            LOGGER.warn("No handler for payload {}; dropped", payload.type().id());
            return;
        }
        CustomPacketPayload copy;
        try {
            copy = overWire(entry, payload, connection.player);
        } catch (RuntimeException error) {
            LOGGER.warn("Bad payload {} from {}; disconnecting", payload.type().id(), connection.player.getScoreboardName(), error);
            connection.disconnect();
            return;
        }
        ServerPlayer player = connection.player;
        IPayloadHandler handler = entry.handler();
        connection.getServer().execute(() -> handler.handle(copy, () -> player));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void receiveOnClient(ClientPacketListener connection, CustomPacketPayload payload) {
        Entry entry;
        IPayloadHandler handler;
        synchronized (NetworkRegistry.class) {
            entry = CLIENTBOUND.get(payload.type().id());
            handler = CLIENT_HANDLERS.get(payload.type().id());
        }
        if (entry == null || handler == null) {
            LOGGER.warn("No client handler for payload {}; dropped", payload.type().id());
            return;
        }
        CustomPacketPayload copy = overWire(entry, payload, connection.registryAccess());
        Minecraft client = connection.minecraft();
        client.execute(() -> handler.handle(copy, () -> client.player));
    }

    private static CustomPacketPayload overWire(Entry entry, CustomPacketPayload payload, ServerPlayer player) {
        return overWire(entry, payload, player.registryAccess());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static CustomPacketPayload overWire(Entry entry, CustomPacketPayload payload, RegistryAccess registries) {
        StreamCodec codec = entry.codec();
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        try {
            codec.encode(buffer, payload);
            CustomPacketPayload copy = (CustomPacketPayload) codec.decode(buffer);
            if (buffer.isReadable()) throw new IllegalStateException(buffer.readableBytes() + " bytes left after " + payload.type().id());
            return copy;
        } finally {
            buffer.release();
        }
    }
}
