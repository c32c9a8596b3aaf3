// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket, written for this project.
package net.minecraft.network.protocol.game;

import java.util.Set;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;

/** Tells the client which advancements' progress changed, and whether it replaces everything the client has. */
public record ClientboundUpdateAdvancementsPacket(boolean reset, Set<Identifier> changed) implements Packet<PacketListener> {
    public ClientboundUpdateAdvancementsPacket {
        changed = Set.copyOf(changed);
    }
}
