// Stand-in for Minecraft's class net.minecraft.server.ServerAdvancementManager, written for this project.
package net.minecraft.server;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

/** The loaded advancements by id. This stand-in loads none from data packs; they are added with {@link #add}. */
public class ServerAdvancementManager {
    private final HolderLookup.Provider registries;
    private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

    public ServerAdvancementManager(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    public HolderLookup.Provider registries() {
        return registries;
    }

    /** Adds or replaces an advancement (stand-in only). */
    public void add(AdvancementHolder advancement) {
        advancements.put(advancement.id(), advancement);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return Collections.unmodifiableCollection(advancements.values());
    }

    public @Nullable AdvancementHolder get(Identifier id) {
        return advancements.get(id);
    }
}
