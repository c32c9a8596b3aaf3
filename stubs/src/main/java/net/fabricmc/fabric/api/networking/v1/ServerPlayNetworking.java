// Stand-in for Fabric API's class net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking, written for this project.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server side of mod payloads in the play phase. Every payload crosses the "wire" as it would in the game: it is
 * written with its registered codec and read back (so codec limits apply), and the copy read back is what arrives.
 * Outgoing payloads become a ClientboundCustomPayloadPacket on the player's connection. Incoming ones arrive through
 * {@link ServerGamePacketListenerImpl#handleCustomPayload}; the receiver runs on the calling thread.
 */
public final class ServerPlayNetworking {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerPlayNetworking.class);
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ServerPlayNetworking() {
    }

    /** Handles one received payload. */
    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** Where a payload came from. */
    public interface Context {
        ServerPlayer player();

        default MinecraftServer server() {
            return player().getServer();
        }

        default PacketSender responseSender() {
            return getSender(player());
        }
    }

    /** Registers the receiver of a serverbound payload type; false when the type already has one. */
    public static synchronized <T extends CustomPacketPayload> boolean registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.serverboundPlay().contains(type.id())) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \""
                    + type.id() + "\" for serverbound play");
        }
        if (RECEIVERS.containsKey(type.id())) return false;
        RECEIVERS.put(type.id(), handler);
        ServerGamePacketListenerImpl.setCustomPayloadHandler(ServerPlayNetworking::receive);
        return true;
    }

    public static synchronized @Nullable PlayPayloadHandler<?> unregisterGlobalReceiver(Identifier id) {
        return RECEIVERS.remove(id);
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection != null && PayloadTypeRegistry.clientboundPlay().contains(type.id());
    }

    public static PacketSender getSender(ServerPlayer player) {
        return payload -> send(player, payload);
    }

    /** Sends a payload to the player (throws if its type is not registered clientbound or its codec refuses it). */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (player.connection == null) throw new IllegalStateException("Player " + player.getScoreboardName() + " has no connection");
        CustomPacketPayload copy = PayloadTypeRegistry.clientboundPlay().overWire(payload, player.registryAccess());
        player.connection.send(new ClientboundCustomPayloadPacket(copy));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void receive(ServerGamePacketListenerImpl connection, CustomPacketPayload payload) {
        PlayPayloadHandler handler;
        synchronized (ServerPlayNetworking.class) {
            handler = RECEIVERS.get(payload.type().id());
        }
        if (handler == null) {
            LOGGER.warn("No receiver for payload {}; dropped", payload.type().id());
            return;
        }
        CustomPacketPayload copy;
        try {
            copy = PayloadTypeRegistry.serverboundPlay().overWire(payload, connection.player.registryAccess());
        } catch (RuntimeException error) {
            LOGGER.warn("Bad payload {} from {}; disconnecting", payload.type().id(), connection.player.getScoreboardName(), error);
            connection.disconnect();
            return;
        }
        ServerPlayer player = connection.player;
        handler.receive(copy, () -> player);
    }
}
