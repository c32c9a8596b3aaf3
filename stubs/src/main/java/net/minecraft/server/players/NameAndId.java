// Stand-in for Minecraft's record net.minecraft.server.players.NameAndId, written for this project.
package net.minecraft.server.players;

import java.util.UUID;

/** A player's UUID and name. */
public record NameAndId(UUID id, String name) {
}
