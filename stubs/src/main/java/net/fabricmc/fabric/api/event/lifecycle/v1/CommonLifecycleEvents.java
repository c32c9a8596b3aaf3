// Stand-in for Fabric API's class net.fabricmc.fabric.api.event.lifecycle.v1.CommonLifecycleEvents, written for this project.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.RegistryAccess;

/** Events of both sides. Nothing fires them here: the host does, through invoker(). */
public final class CommonLifecycleEvents {
    public static final Event<TagsLoaded> TAGS_LOADED = EventFactory.createArrayBacked(TagsLoaded.class,
            listeners -> (registries, client) -> {
                for (TagsLoaded listener : listeners) listener.onTagsLoaded(registries, client);
            });

    private CommonLifecycleEvents() {
    }

    /** Tags were loaded: on the server (client=false) or received by a client (client=true). */
    @FunctionalInterface
    public interface TagsLoaded {
        void onTagsLoaded(RegistryAccess registries, boolean client);
    }
}
