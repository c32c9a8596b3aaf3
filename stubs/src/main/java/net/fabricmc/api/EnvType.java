// Stand-in for Fabric Loader's enum net.fabricmc.api.EnvType, written for this project.
package net.fabricmc.api;

/** The physical side the game runs as. */
public enum EnvType {
    CLIENT,
    SERVER
}
