// Stand-in for Minecraft's interface net.minecraft.server.packs.resources.ResourceManager, written for this project.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.resources.Identifier;

/** Finds resources by id ({@code namespace:path} for the file {@code assets/namespace/path}, or {@code data/...} for server data). */
public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    /** Every resource under the directory (in any namespace) whose id passes the filter, sorted by id. */
    Map<Identifier, Resource> listResources(String directory, Predicate<Identifier> filter);
}
