// Stand-in for Minecraft's interface net.minecraft.network.PacketListener, written for this project.
package net.minecraft.network;

/** The side that handles packets of a protocol (marker only here). */
public interface PacketListener {
}
