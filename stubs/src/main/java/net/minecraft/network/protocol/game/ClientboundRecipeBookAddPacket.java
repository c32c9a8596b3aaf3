// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundRecipeBookAddPacket, written for this project.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.Recipe;

/** Tells the client recipes it knows, which of them are highlighted, and whether they replace its book. */
public record ClientboundRecipeBookAddPacket(List<ResourceKey<Recipe<?>>> known, List<ResourceKey<Recipe<?>>> highlight,
                                             boolean replace) implements Packet<PacketListener> {
    public ClientboundRecipeBookAddPacket {
        known = List.copyOf(known);
        highlight = List.copyOf(highlight);
    }
}
