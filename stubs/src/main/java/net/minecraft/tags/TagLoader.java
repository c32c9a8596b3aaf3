// Stand-in for Minecraft's class net.minecraft.tags.TagLoader, written for this project.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;

/**
 * Reads a registry's tag files, {@code data/<ns>/tags/<registry path>/<path>.json} holding {@code {"values": [...]}}
 * (entry ids, or "#" and a tag id whose members are taken in), and binds each tag to its members.
 */
public final class TagLoader {
    private TagLoader() {
    }

    /** The tags of every built-in registry, read from the data and bound (again, on a reload). */
    public static void loadAndBindAll(ResourceManager data) {
        for (Registry<?> registry : BuiltInRegistries.REGISTRY.stream().toList()) loadAndBind(data, registry);
    }

    public static <T> void loadAndBind(ResourceManager data, Registry<T> registry) {
        Map<Identifier, List<String>> files = new LinkedHashMap<>();
        SimpleJsonResourceReloadListener.scanDirectory(data, "tags/" + registry.key().identifier().getPath())
                .forEach((tag, json) -> files.put(tag, json.getAsJsonObject().getAsJsonArray("values").asList().stream()
                        .map(JsonElement::getAsString).toList()));
        for (Identifier tag : files.keySet())
            ((MappedRegistry<T>) registry).bindTag(TagKey.create(registry.key(), tag), List.copyOf(members(registry, files, tag, new LinkedHashSet<>())));
    }

    private static <T> Set<Holder<T>> members(Registry<T> registry, Map<Identifier, List<String>> files, Identifier tag, Set<Identifier> open) {
        if (!open.add(tag)) throw new IllegalStateException("Tag #" + tag + " of " + registry.key().identifier() + " includes itself");
        Set<Holder<T>> out = new LinkedHashSet<>();
        for (String value : files.get(tag)) {
            if (value.startsWith("#")) {
                Identifier included = Identifier.parse(value.substring(1));
                if (!files.containsKey(included)) throw new IllegalStateException("Tag #" + tag + " names the missing tag " + value);
                out.addAll(members(registry, files, included, open));
            } else {
                out.add(registry.get(Identifier.parse(value))
                        .orElseThrow(() -> new IllegalStateException("Tag #" + tag + " names the missing entry " + value)));
            }
        }
        open.remove(tag);
        return out;
    }
}
