// Stand-in for Minecraft's net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket, written for this project.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A mod payload sent from the server to a client. */
public record ClientboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<PacketListener> {
}
