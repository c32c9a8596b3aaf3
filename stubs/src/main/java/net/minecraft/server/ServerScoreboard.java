// Stand-in for Minecraft's class net.minecraft.server.ServerScoreboard, written for this project.
package net.minecraft.server;

import net.minecraft.world.scores.Scoreboard;

/** The server's scoreboard (nothing is sent to players here). */
public class ServerScoreboard extends Scoreboard {
    private final MinecraftServer server;

    public ServerScoreboard(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
