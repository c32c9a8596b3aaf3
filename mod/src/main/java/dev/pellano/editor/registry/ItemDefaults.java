/*
 * Exports each item's default data components and tags as JSON rows, optionally for a single item
 * id. Items come from the given registry access, falling back to the built-in item registry, and
 * are sorted by id. Each component is encoded with registry-aware JSON ops, except custom data,
 * which becomes an SNBT string. Components without a codec are listed but not encoded.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import dev.pellano.editor.EditorI18n;

import java.util.Comparator;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.CustomData;

public final class ItemDefaults {
    private ItemDefaults() {
    }

    /**
     * Throws IllegalArgumentException when only names an unknown item or a component type is
     * unregistered; an encoding failure throws from getOrThrow. When only is set, the result holds
     * exactly one row, because registry keys are unique.
     */
    public static JsonArray entries(RegistryAccess access, Identifier only) {
        Registry<Item> registry = access.lookup(Registries.ITEM).orElse(BuiltInRegistries.ITEM);
        if (only != null && !registry.containsKey(only))
            throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.itemdefaults.1cb764e364", only));
        // The ops carry the registry access so that components referring to registry entries can
        // encode.
        RegistryOps<JsonElement> ops = access.createSerializationContext(JsonOps.INSTANCE);
        JsonArray entries = new JsonArray();
        registry.listElements()
                .filter(h -> only == null || h.key().identifier().equals(only))
                .sorted(Comparator.comparing(h -> h.key().identifier().toString()))
                .forEach(holder -> {
                    JsonObject row = new JsonObject();
                    JsonObject comps = new JsonObject();
                    JsonObject formats = new JsonObject();
                    JsonArray unsupported = new JsonArray();
                    JsonArray tags = new JsonArray();
                    row.addProperty("id", holder.key().identifier().toString());
                    for (TypedDataComponent<?> component : holder.value().components()) {
                        Identifier componentId = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(component.type());
                        if (componentId == null)
                            throw new IllegalArgumentException(
                                    EditorI18n.tr("cadeditor.message.itemdefaults.4dd31c0591", holder.key().identifier()));
                        String id = componentId.toString();
                        // Vanilla ids drop their 10-character namespace prefix, so
                        // minecraft:max_stack_size becomes max_stack_size; other namespaces stay.
                        if (id.startsWith("minecraft:"))
                            id = id.substring(10);
                        // A component without a codec cannot be serialized, so it is only named in
                        // unsupported_components.
                        if (component.type().codec() == null) {
                            unsupported.add(id);
                            continue;
                        }
                        Object componentValue = component.value();
                        // component_formats marks which entries hold SNBT text rather than plain
                        // JSON.
                        if (componentValue instanceof CustomData data)
                            formats.addProperty(id, "snbt");
                        comps.add(id, encode(component, ops));
                    }
                    // Tag locations are sorted as well, so each row is built the same way every
                    // time.
                    holder.tags().map(t -> t.location().toString()).sorted().forEach(tags::add);
                    row.add("comps", comps);
                    row.add("tags", tags);
                    // Both optional keys are left out when empty, so a row may carry only id,
                    // comps and tags.
                    if (!formats.isEmpty())
                        row.add("component_formats", formats);
                    if (!unsupported.isEmpty())
                        row.add("unsupported_components", unsupported);
                    entries.add(row);
                });
        return entries;
    }

    /**
     * Custom data becomes its tag's SNBT text as a JSON string. Every other value goes through the
     * component's codec, and getOrThrow turns an encoding error into an exception.
     */
    static JsonElement encode(TypedDataComponent<?> component, DynamicOps<JsonElement> ops) {
        return component.value() instanceof CustomData data
                ? new JsonPrimitive(data.copyTag().toString())
                : component.encodeValue(ops).getOrThrow();
    }
}
