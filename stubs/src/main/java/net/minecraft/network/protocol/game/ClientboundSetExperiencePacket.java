// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetExperiencePacket, written for this project.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

/** Tells the client the player's experience. */
public record ClientboundSetExperiencePacket(float experienceProgress, int totalExperience, int experienceLevel) implements Packet<PacketListener> {
}
