// Stand-in for Minecraft's net.minecraft.network.protocol.common.ClientboundUpdateTagsPacket, written for this project.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

/**
 * The server's tags, sent to each player when a data reload has ended. The client and the server share their registries
 * here, so the packet carries no tags of its own: receiving it is what tells the client that the tags were reloaded.
 */
public record ClientboundUpdateTagsPacket() implements Packet<PacketListener> {
}
