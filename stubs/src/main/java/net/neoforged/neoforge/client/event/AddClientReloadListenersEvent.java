// Stand-in for NeoForge's class net.neoforged.neoforge.client.event.AddClientReloadListenersEvent, written for this project.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Posted on each mod's bus while the client sets up its resources: listeners added here run on every resource
 * reload (the host runs them with {@link #reload}).
 */
public class AddClientReloadListenersEvent extends Event implements IModBusEvent {
    private final Map<Identifier, ResourceManagerReloadListener> listeners = new LinkedHashMap<>();

    public void addListener(Identifier id, ResourceManagerReloadListener listener) {
        if (listeners.containsKey(id)) throw new IllegalArgumentException("Reload listener " + id + " is already added");
        listeners.put(id, listener);
    }

    /** Runs every listener, in the order they were added (stand-in only: the host's resource reload). */
    public void reload(ResourceManager resources) {
        listeners.values().forEach(listener -> listener.onResourceManagerReload(resources));
    }
}
