// Stand-in for Minecraft's class net.minecraft.server.ServerAdvancementManager, written for this project.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ClassPathResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import org.jspecify.annotations.Nullable;

/**
 * The advancements by id, read from the game's data pack (data/NS/advancement/PATH.json on the class path) when the
 * server creates the manager: parent, display title and description, and each criterion's trigger.
 */
public class ServerAdvancementManager {
    private final HolderLookup.Provider registries;
    private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

    public ServerAdvancementManager(HolderLookup.Provider registries) {
        this.registries = registries;
        // The advancements are read once here, when the manager is created, and a later data
        // reload leaves them unchanged; the game's manager reads them again on each data reload.
        var data = new ClassPathResourceManager(ServerAdvancementManager.class.getClassLoader(), PackType.SERVER_DATA);
        SimpleJsonResourceReloadListener.scanDirectory(data, "advancement").forEach((id, json) ->
                advancements.put(id, new AdvancementHolder(id, advancement(json.getAsJsonObject()))));
    }

    private static Advancement advancement(JsonObject json) {
        Map<String, Criterion> criteria = new LinkedHashMap<>();
        json.getAsJsonObject("criteria").entrySet().forEach(criterion ->
                criteria.put(criterion.getKey(), new Criterion(criterion.getValue().getAsJsonObject().get("trigger").getAsString())));
        Optional<DisplayInfo> display = Optional.ofNullable(json.getAsJsonObject("display"))
                .map(shown -> new DisplayInfo(text(shown, "title"), text(shown, "description")));
        return new Advancement(Optional.ofNullable(json.get("parent")).map(parent -> Identifier.parse(parent.getAsString())), display, criteria);
    }

    private static Component text(JsonObject display, String field) {
        return ComponentSerialization.CODEC.parse(JsonOps.INSTANCE, display.get(field)).getOrThrow();
    }

    public HolderLookup.Provider registries() {
        return registries;
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return Collections.unmodifiableCollection(advancements.values());
    }

    public @Nullable AdvancementHolder get(Identifier id) {
        return advancements.get(id);
    }
}
