// Stand-in for Minecraft's interface net.minecraft.network.protocol.Packet, written for this project.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A network packet. Here packets are plain records that are recorded or forwarded, never serialised. */
public interface Packet<T extends PacketListener> {
}
