// Stand-in for Fabric Loader's interface net.fabricmc.api.ClientModInitializer, written for this project.
package net.fabricmc.api;

/** A mod's client entry point ("client" in fabric.mod.json). */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
