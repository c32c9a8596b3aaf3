// Stand-in for Minecraft's record net.minecraft.server.Services, written for this project.
package net.minecraft.server;

import net.minecraft.server.players.UserNameToIdResolver;

/** The server's outside services: here only the name cache. */
public record Services(UserNameToIdResolver nameToIdCache) {
}
