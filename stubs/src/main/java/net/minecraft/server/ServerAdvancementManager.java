// Stand-in for Minecraft's class net.minecraft.server.ServerAdvancementManager, written for this project.
package net.minecraft.server;

import net.minecraft.core.HolderLookup;

/** The loaded advancements; this stand-in loads none and only keeps the registries. */
public class ServerAdvancementManager {
    private final HolderLookup.Provider registries;

    public ServerAdvancementManager(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    public HolderLookup.Provider registries() {
        return registries;
    }
}
