// Stand-in for Fabric Loader's interface net.fabricmc.loader.api.ModContainer, written for this project.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

/** A loaded mod. */
public interface ModContainer {
    ModMetadata getMetadata();
}
