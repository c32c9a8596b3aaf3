// Stand-in for Minecraft's class net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener, written for
// this project: only its directory scan.
package net.minecraft.server.packs.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** Reads the JSON files of a data directory, each named by its path inside the directory without ".json". */
public final class SimpleJsonResourceReloadListener {
    private SimpleJsonResourceReloadListener() {
    }

    /** Every {@code <directory>/<path>.json} of the resources, as {@code namespace:path} to its JSON, sorted by id. */
    public static Map<Identifier, JsonElement> scanDirectory(ResourceManager resources, String directory) {
        Map<Identifier, JsonElement> out = new LinkedHashMap<>();
        resources.listResources(directory, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            Identifier id = file.withPath(path.substring(directory.length() + 1, path.length() - ".json".length()));
            try (Reader reader = resource.openAsReader()) {
                out.put(id, JsonParser.parseReader(reader));
            } catch (IOException failure) {
                throw new UncheckedIOException("Couldn't read " + file, failure);
            } catch (RuntimeException failure) {
                throw new IllegalStateException("Couldn't parse " + file + ": " + failure.getMessage(), failure);
            }
        });
        return out;
    }
}
