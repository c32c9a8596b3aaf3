// Stand-in for NeoForge's class net.neoforged.neoforge.network.registration.PayloadRegistrar, written for this project.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Registers play-phase payload types with the {@link NetworkRegistry}. The version and the optional flag are kept
 * with each type; no client negotiates them here.
 */
public class PayloadRegistrar {
    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version) {
        this(version, false);
    }

    private PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    /** A registrar whose payloads a connection may lack. */
    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true);
    }

    /** A server-to-client payload type; the client side handles it, so the server only needs its codec. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        NetworkRegistry.register(type, codec, null, true, version, optional);
        return this;
    }

    /** A client-to-server payload type and the handler of each one received. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(type, codec, handler, false, version, optional);
        return this;
    }
}
