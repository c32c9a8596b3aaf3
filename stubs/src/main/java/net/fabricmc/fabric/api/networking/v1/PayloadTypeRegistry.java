// Stand-in for Fabric API's class net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry, written for this project.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

/** The payload types of one direction of the play protocol, with their codecs. An id may be registered once. */
public final class PayloadTypeRegistry<B extends FriendlyByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND_PLAY = new PayloadTypeRegistry<>("serverbound play");
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND_PLAY = new PayloadTypeRegistry<>("clientbound play");

    private final String name;
    private final Map<Identifier, CustomPacketPayload.TypeAndCodec<B, ?>> types = new LinkedHashMap<>();

    private PayloadTypeRegistry(String name) {
        this.name = name;
    }

    /** Client to server, play phase. */
    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    /** Server to client, play phase. */
    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> playC2S() {
        return SERVERBOUND_PLAY;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> playS2C() {
        return CLIENTBOUND_PLAY;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends CustomPacketPayload> CustomPacketPayload.TypeAndCodec<B, T> register(
            CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (types.containsKey(type.id())) {
            throw new IllegalArgumentException("Packet type " + type.id() + " is already registered for " + name);
        }
        CustomPacketPayload.TypeAndCodec<B, T> entry = new CustomPacketPayload.TypeAndCodec<>(type, (StreamCodec<B, T>) codec);
        types.put(type.id(), entry);
        return entry;
    }

    public synchronized CustomPacketPayload.@Nullable TypeAndCodec<B, ?> get(Identifier id) {
        return types.get(id);
    }

    public boolean contains(Identifier id) {
        return get(id) != null;
    }

    /** Encodes the payload with its registered codec and decodes a copy, as the wire would; refuses leftovers. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public CustomPacketPayload overWire(CustomPacketPayload payload, RegistryAccess access) {
        // Fabric API's payload registry has no such round trip; here the copy is decoded from the
        // same heap buffer, which the finally block releases whether or not the codec throws.
        CustomPacketPayload.TypeAndCodec entry = get(payload.type().id());
        if (entry == null) throw new IllegalArgumentException("Payload type " + payload.type().id() + " is not registered");
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        try {
            entry.codec().encode(buffer, payload);
            CustomPacketPayload copy = (CustomPacketPayload) entry.codec().decode(buffer);
            if (buffer.isReadable()) throw new IllegalStateException(buffer.readableBytes() + " bytes left after " + payload.type().id());
            return copy;
        } finally {
            buffer.release();
        }
    }
}
