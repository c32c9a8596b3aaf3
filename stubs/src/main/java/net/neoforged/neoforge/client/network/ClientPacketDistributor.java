// Stand-in for NeoForge's class net.neoforged.neoforge.client.network.ClientPacketDistributor, written for this project.
package net.neoforged.neoforge.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Sends payloads from the client. */
public final class ClientPacketDistributor {
    private ClientPacketDistributor() {
    }

    /** Sends the payloads, in order, to the server (throws outside a world or for a type not registered to the server). */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ClientPacketListener connection = Minecraft.getInstance() == null ? null : Minecraft.getInstance().getConnection();
        if (connection == null) throw new IllegalStateException("Cannot send payloads without a connection to a server");
        NetworkRegistry.sendToServer(connection, payload);
        for (CustomPacketPayload more : payloads) NetworkRegistry.sendToServer(connection, more);
    }
}
