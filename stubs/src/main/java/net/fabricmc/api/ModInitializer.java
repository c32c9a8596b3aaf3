// Stand-in for Fabric Loader's interface net.fabricmc.api.ModInitializer, written for this project.
package net.fabricmc.api;

/** A mod's common entry point ("main" in fabric.mod.json). */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
