package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.pellano.editor.EditorI18n;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;

/**
 * Registry rows of one world, read on the client thread. The snapshot keeps the registry access
 * it was built with; rows are made as they are pulled, so a warmup can spread a large registry
 * over many ticks.
 */
public final class RegistrySnapshot {
    /**
     * Built-in catalogs, published up front: page alias -> registry path in the minecraft
     * namespace. The order is the publication order. SearchChannel reserves one search slot per
     * entry, so the map stays well under SearchCatalog.MAX_KINDS.
     */
    public static final Map<String, String> KINDS;

    static {
        Map<String, String> kinds = new LinkedHashMap<>();
        kinds.put("items", "item");
        kinds.put("blocks", "block");
        kinds.put("entities", "entity_type");
        kinds.put("effects", "mob_effect");
        kinds.put("enchantments", "enchantment");
        kinds.put("potions", "potion");
        kinds.put("attributes", "attribute");
        kinds.put("sounds", "sound_event");
        kinds.put("trim_materials", "trim_material");
        // trim_patterns is the supplement name; the plain registry is published under its path.
        kinds.put("trim_pattern", "trim_pattern");
        KINDS = Collections.unmodifiableMap(kinds);
    }

    private final RegistryAccess access;
    /** Subtitle of a sound event id, or null when the sound has none. */
    private final Function<Identifier, Component> subtitles;

    public RegistrySnapshot(RegistryAccess access, Function<Identifier, Component> subtitles) {
        this.access = access;
        this.subtitles = subtitles;
    }

    /**
     * An alias becomes its canonical id, e.g. "items" -> "minecraft:item". Any other name is
     * returned unchanged.
     */
    public static String initialName(String raw) {
        String path = KINDS.get(raw);
        return path == null ? raw : "minecraft:" + path;
    }

    /**
     * Row and tag counts of every registry of the world, keyed the way search kinds are:
     * "minecraft:item" and "tags:minecraft:item".
     */
    public Map<String, Integer> catalogCounts() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        access.registries().forEach(entry -> {
            String id = entry.key().identifier().toString();
            counts.put(id, entry.value().size());
            counts.put("tags:" + id, (int) entry.value().listTags().count());
        });
        return counts;
    }

    /** Null-safe: an unparsable name comes in as null and is never a registry. */
    public boolean containsRegistry(Identifier id) {
        return id != null && find(id) != null;
    }

    /** One row per entry, sorted by id. An unknown registry throws. */
    public Iterator<JsonObject> iterator(Identifier registry) {
        Registry<?> found = require(registry);
        List<? extends Holder.Reference<?>> holders = found.listElements()
            .sorted(Comparator.comparing(holder -> holder.key().identifier().toString()))
            .toList();
        String path = registry.getPath();
        return rows(holders, holder -> row(path, holder));
    }

    /** One row per tag of the registry, sorted by id, with its member count. */
    public Iterator<JsonObject> tagIterator(Identifier registry) {
        Registry<?> found = require(registry);
        List<? extends HolderSet.Named<?>> tags = found.listTags()
            .sorted(Comparator.comparing(tag -> tag.key().location().toString()))
            .toList();
        return rows(tags, tag -> {
            JsonObject row = new JsonObject();
            String id = tag.key().location().toString();
            row.addProperty("id", id);
            row.addProperty("name", "#" + id);
            row.addProperty("count", tag.size());
            return row;
        });
    }

    public JsonArray entries(Identifier registry) {
        return array(iterator(registry));
    }

    public JsonArray tags(Identifier registry) {
        return array(tagIterator(registry));
    }

    /** The members of one tag, as entry rows. An unknown tag throws. */
    public JsonArray tagMembers(Identifier registry, Identifier tag) {
        Registry<?> found = require(registry);
        HolderSet.Named<?> named = found.listTags()
            .filter(candidate -> candidate.key().location().equals(tag))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException(EditorI18n.tr(
                "cadeditor.message.registrysnapshot.unknown_tag", "#" + tag, registry)));
        return members(registry.getPath(), named);
    }

    /**
     * The holders an enchantment names in one of its fields: "supported_items", "primary_items"
     * (the supported items when it has none of its own) or "exclusive_set".
     */
    public JsonArray relation(Identifier enchantment, String field) {
        Registry<Enchantment> enchantments = access.lookup(Registries.ENCHANTMENT)
            .orElseThrow(() -> new IllegalArgumentException(EditorI18n.tr(
                "cadeditor.message.registrysnapshot.unknown_registry", Registries.ENCHANTMENT.identifier())));
        Enchantment value = enchantments.getValue(enchantment);
        if (value == null) throw new IllegalArgumentException(EditorI18n.tr(
            "cadeditor.message.registrysnapshot.unknown_entry", enchantment, Registries.ENCHANTMENT.identifier()));
        return switch (field) {
            case "supported_items" -> members("item", value.definition().supportedItems());
            case "primary_items" -> members("item",
                value.definition().primaryItems().orElse(value.definition().supportedItems()));
            case "exclusive_set" -> members("enchantment", value.exclusiveSet());
            default -> throw new IllegalArgumentException(EditorI18n.tr(
                "cadeditor.message.registrysnapshot.unknown_field", field));
        };
    }

    private JsonArray members(String path, HolderSet<?> set) {
        JsonArray rows = new JsonArray();
        set.stream()
            .filter(holder -> holder.unwrapKey().isPresent())
            .sorted(Comparator.comparing(holder -> holder.unwrapKey().get().identifier().toString()))
            .forEach(holder -> rows.add(row(path, holder)));
        return rows;
    }

    /**
     * The world's registry first, then the built-in one of the same id (static registries that a
     * world access does not list).
     */
    private Registry<?> find(Identifier id) {
        Registry<?> world = access.registries()
            .filter(entry -> entry.key().identifier().equals(id))
            .<Registry<?>>map(RegistryAccess.RegistryEntry::value)
            .findFirst().orElse(null);
        return world != null ? world : BuiltInRegistries.REGISTRY.getValue(id);
    }

    private Registry<?> require(Identifier id) {
        Registry<?> found = id == null ? null : find(id);
        if (found == null) throw new IllegalArgumentException(EditorI18n.tr(
            "cadeditor.message.registrysnapshot.unknown_registry", id));
        return found;
    }

    /**
     * The entry row: id, localized name and its translation key (the id alone when the language
     * has no text) and tags; sound events add their subtitle.
     */
    private JsonObject row(String path, Holder<?> holder) {
        Identifier id = holder.unwrapKey().orElseThrow().identifier();
        JsonObject row = new JsonObject();
        row.addProperty("id", id.toString());
        String key = translationKey(path, id, holder.value());
        Language language = Language.getInstance();
        boolean named = language.has(key);
        row.addProperty("name", named ? language.getOrDefault(key) : id.toString());
        if (named) row.addProperty("translation_key", key);
        JsonArray tags = new JsonArray();
        holder.tags().map(tag -> tag.location().toString()).sorted().forEach(tags::add);
        if (!tags.isEmpty()) row.add("tags", tags);
        if (path.equals("sound_event")) {
            Component subtitle = subtitles.apply(id);
            if (subtitle != null) row.addProperty("subtitle", subtitle.getString());
        }
        return row;
    }

    /** Items and blocks name their own key; other entries use the game's "kind.ns.path" form. */
    private static String translationKey(String path, Identifier id, Object value) {
        if (value instanceof Item item) return item.getDescriptionId();
        if (value instanceof Block block) return block.getDescriptionId();
        String kind = switch (path) {
            case "entity_type" -> "entity";
            case "mob_effect" -> "effect";
            default -> path;
        };
        return Util.makeDescriptionId(kind, id);
    }

    /** Rows are made on next(), one per call. */
    private static <T> Iterator<JsonObject> rows(List<? extends T> values, Function<T, JsonObject> row) {
        return new Iterator<>() {
            private int next;

            @Override
            public boolean hasNext() {
                return next < values.size();
            }

            @Override
            public JsonObject next() {
                if (!hasNext()) throw new NoSuchElementException();
                return row.apply(values.get(next++));
            }
        };
    }

    private static JsonArray array(Iterator<JsonObject> rows) {
        JsonArray out = new JsonArray();
        rows.forEachRemaining(out::add);
        return out;
    }
}
