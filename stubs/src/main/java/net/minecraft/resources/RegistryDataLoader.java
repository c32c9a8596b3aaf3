// Stand-in for Minecraft's class net.minecraft.resources.RegistryDataLoader, written for this project.
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;

/**
 * Fills a registry that the game reads from data packs: one value per file {@code data/<ns>/<registry path>/<path>.json},
 * registered as {@code ns:path}.
 */
public final class RegistryDataLoader {
    private RegistryDataLoader() {
    }

    public static <T> void load(ResourceManager data, Registry<T> registry, Function<JsonObject, T> decoder) {
        String directory = registry.key().identifier().getPath();
        for (var file : SimpleJsonResourceReloadListener.scanDirectory(data, directory).entrySet()) {
            JsonElement json = file.getValue();
            try {
                Registry.register(registry, file.getKey(), decoder.apply(json.getAsJsonObject()));
            } catch (RuntimeException failure) {
                throw new IllegalStateException("Couldn't load " + registry.key().identifier() + " " + file.getKey() + ": " + failure, failure);
            }
        }
    }
}
