// Stand-in for Minecraft's interface net.minecraft.server.packs.resources.ResourceManagerReloadListener, written for this project.
package net.minecraft.server.packs.resources;

/** Told when resources were reloaded. */
@FunctionalInterface
public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager resourceManager);
}
