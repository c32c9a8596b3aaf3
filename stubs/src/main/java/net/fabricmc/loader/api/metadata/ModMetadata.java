// Stand-in for Fabric Loader's interface net.fabricmc.loader.api.metadata.ModMetadata, written for this project.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/** What a mod declares about itself: id, version, name. */
public interface ModMetadata {
    String getId();

    Version getVersion();

    default String getName() {
        return getId();
    }
}
