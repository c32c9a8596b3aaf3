// Stand-in for NeoForge's class net.neoforged.neoforge.network.PacketDistributor, written for this project.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Sends payloads from the server. */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    /** Sends the payloads, in order, to one player. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.send(player, payload);
        for (CustomPacketPayload more : payloads) NetworkRegistry.send(player, more);
    }
}
