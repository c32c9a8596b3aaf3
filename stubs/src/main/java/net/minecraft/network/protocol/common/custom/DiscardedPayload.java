// Stand-in for Minecraft's record net.minecraft.network.protocol.common.custom.DiscardedPayload (as Paper keeps it, with its bytes), written for this project.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

/** A payload the game itself has no type for: its channel id and raw bytes (plugin messages travel this way). */
public record DiscardedPayload(Identifier id, byte[] data) implements CustomPacketPayload {
    @Override
    public Type<DiscardedPayload> type() {
        return new Type<>(id);
    }
}
