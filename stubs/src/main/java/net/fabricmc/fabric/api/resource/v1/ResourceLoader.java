// Stand-in for Fabric API's interface net.fabricmc.fabric.api.resource.v1.ResourceLoader, written for this project.
package net.fabricmc.fabric.api.resource.v1;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * Reload listeners of one pack type, by id. The host runs them ({@link #reload}) when resources reload.
 */
public final class ResourceLoader {
    private static final Map<PackType, ResourceLoader> LOADERS = new EnumMap<>(PackType.class);

    private final Map<Identifier, ResourceManagerReloadListener> listeners = new LinkedHashMap<>();

    private ResourceLoader() {
    }

    public static synchronized ResourceLoader get(PackType type) {
        return LOADERS.computeIfAbsent(type, t -> new ResourceLoader());
    }

    public synchronized void registerReloadListener(Identifier id, ResourceManagerReloadListener listener) {
        if (listeners.containsKey(id)) throw new IllegalStateException("Reload listener " + id + " is already registered");
        listeners.put(id, listener);
    }

    /** Runs every listener, in order of registration. */
    public void reload(ResourceManager resources) {
        Map<Identifier, ResourceManagerReloadListener> copy;
        synchronized (this) {
            copy = new LinkedHashMap<>(listeners);
        }
        copy.forEach((id, listener) -> listener.onResourceManagerReload(resources));
    }
}
