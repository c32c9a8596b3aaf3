// Stand-in for Fabric API's class net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking, written for this project.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client side of mod payloads in the play phase. Every payload crosses the "wire": it is written with its registered
 * codec and read back, and the copy read back is what is sent or handled. Outgoing payloads become a
 * ServerboundCustomPayloadPacket on the client's connection; incoming ones arrive through
 * {@link ClientPacketListener#handleCustomPayload}, and the receiver runs on the calling thread.
 */
public final class ClientPlayNetworking {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientPlayNetworking.class);
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {
    }

    /** Handles one received payload. */
    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** Where a payload arrived. */
    public interface Context {
        Minecraft client();

        default @Nullable LocalPlayer player() {
            return client().player;
        }

        default PacketSender responseSender() {
            return ClientPlayNetworking::send;
        }
    }

    public static synchronized <T extends CustomPacketPayload> boolean registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.clientboundPlay().contains(type.id())) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \""
                    + type.id() + "\" for clientbound play");
        }
        if (RECEIVERS.containsKey(type.id())) return false;
        RECEIVERS.put(type.id(), handler);
        ClientPacketListener.setCustomPayloadHandler(ClientPlayNetworking::receive);
        return true;
    }

    public static synchronized @Nullable PlayPayloadHandler<?> unregisterGlobalReceiver(Identifier id) {
        return RECEIVERS.remove(id);
    }

    /** Whether there is a connection and the server declared it accepts the payload's channel. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        ClientPacketListener connection = Minecraft.getInstance() == null ? null : Minecraft.getInstance().getConnection();
        return connection != null && PayloadTypeRegistry.serverboundPlay().contains(type.id()) && connection.hasChannel(type.id());
    }

    /** Sends a payload to the server (throws without a connection or when its codec refuses it). */
    public static void send(CustomPacketPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) throw new IllegalStateException("Cannot send packets when not in game!");
        CustomPacketPayload copy = PayloadTypeRegistry.serverboundPlay().overWire(payload, connection.registryAccess());
        connection.send(new ServerboundCustomPayloadPacket(copy));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void receive(ClientPacketListener connection, CustomPacketPayload payload) {
        PlayPayloadHandler handler;
        synchronized (ClientPlayNetworking.class) {
            handler = RECEIVERS.get(payload.type().id());
        }
        if (handler == null) {
            LOGGER.warn("No receiver for payload {}; dropped", payload.type().id());
            return;
        }
        CustomPacketPayload copy = PayloadTypeRegistry.clientboundPlay().overWire(payload, connection.registryAccess());
        Minecraft client = connection.minecraft();
        handler.receive(copy, () -> client);
    }
}
