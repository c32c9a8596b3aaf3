// Stand-in for Minecraft's net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket, written for this project.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A mod payload sent from a client to the server. */
public record ServerboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<PacketListener> {
}
