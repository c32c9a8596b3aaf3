// Stand-in for NeoForge's enum net.neoforged.api.distmarker.Dist, written for this project.
package net.neoforged.api.distmarker;

/** The two sides a game runs as: the game client (with its integrated server) or a dedicated server. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
