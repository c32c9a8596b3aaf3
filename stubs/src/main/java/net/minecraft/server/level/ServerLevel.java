// Stand-in for Minecraft's class net.minecraft.server.level.ServerLevel, written for this project.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/** A server's level of one dimension. No chunks or entities here; open for subclasses that add them. */
public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    /** The entity with this UUID in any of the server's levels (here: this one), or null. */
    public net.minecraft.world.entity.Entity getEntityInAnyDimension(java.util.UUID uuid) {
        return getEntity(uuid);
    }

    public net.minecraft.world.item.crafting.RecipeManager recipeAccess() {
        return getServer().getRecipeManager();
    }
}
