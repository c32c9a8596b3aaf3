// Stand-in for NeoForge's interface net.neoforged.neoforge.network.handling.IPayloadContext, written for this project.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/** Where a received payload came from. */
public interface IPayloadContext {
    /** The player whose connection the payload arrived on. */
    Player player();
}
