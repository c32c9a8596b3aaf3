// Stand-in for Minecraft's class net.minecraft.server.ReloadableServerRegistries, written for this project.
package net.minecraft.server;

import net.minecraft.core.HolderLookup;

/** The registries that data packs reload (loot tables and the like). */
public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {
    }

    /** The reloaded registries, as one lookup. */
    public static class Holder {
        private final HolderLookup.Provider lookup;

        public Holder(HolderLookup.Provider lookup) {
            this.lookup = lookup;
        }

        public HolderLookup.Provider lookup() {
            return lookup;
        }
    }
}
