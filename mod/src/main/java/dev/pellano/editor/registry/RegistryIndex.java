/*
 * Holds one registry's rows keyed by id, in id order, for lookup and substring search, together
 * with the same rows already serialized as page strings ready to send. build is the normal path.
 * error yields a single empty page carrying a message, and indexOnly keeps only a row count, with
 * no rows or pages.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Registry rows indexed by id and pre-serialized as transfer pages. */
public final class RegistryIndex {
    public final String name;
    public final String generation;
    public final int size;
    /**
     * Iterates in ascending id order, which also fixes the order of search results.
     */
    private final Map<String, JsonObject> byId;
    private final List<String> pages;

    private RegistryIndex(
            String name,
            String generation,
            int size,
            Map<String, JsonObject> byId,
            List<String> pages) {
        this.name = name;
        this.generation = generation;
        this.size = size;
        this.byId = Collections.unmodifiableMap(new LinkedHashMap<>(byId));
        this.pages = List.copyOf(pages);
    }

    /** Sorts the rows by id, adds a lowercase search key to each and serializes the pages. */
    public static RegistryIndex build(
            String name, String generation, List<JsonObject> detached) {
        // Sorts the caller's list in place and adds search_key to the caller's own row objects, so
        // detached is changed. Every row needs an id string or this throws.
        var byId = new LinkedHashMap<String, JsonObject>();
        var rows = new JsonArray();
        detached.sort(Comparator.comparing(row -> row.get("id").getAsString()));
        for (var row : detached) {
            var id = row.get("id").getAsString();
            var label = row.has("name") ? row.get("name").getAsString() : id;
            // Example: name "Oak Log" with id "core:oak_log" gives "oak log core:oak_log"; a row
            // without a name repeats its id.
            row.addProperty("search_key", (label + " " + id).toLowerCase(Locale.ROOT));
            // With duplicate ids the map keeps the later row, while rows and size still count
            // both.
            byId.put(id, row);
            rows.add(row);
        }

        var serialized = new ArrayList<String>();
        // A 20,000 cap keeps ordinary pages under the 24,000 limit. A row too large even for that
        // limit makes split throw rather than fragment.
        for (var page : RegistryPages.split(name, generation, rows, new JsonObject(), 20_000)) {
            serialized.add(page.toString());
        }
        return new RegistryIndex(name, generation, rows.size(), byId, serialized);
    }

    public static RegistryIndex error(String name, String generation, Throwable error) {
        var page = RegistryPages.split(name, generation, new JsonArray()).getFirst();
        var message = error.getMessage();
        page.addProperty(
                "error", message == null ? error.getClass().getSimpleName() : message.substring(0, Math.min(512, message.length())));
        return new RegistryIndex(name, generation, 0, Map.of(), List.of(page.toString()));
    }

    public static RegistryIndex indexOnly(String name, String generation, int count) {
        return new RegistryIndex(name, generation, count, Map.of(), List.of());
    }

    /**
     * True only for indexes made by indexOnly, since build and error always hold at least one
     * page.
     */
    public boolean indexOnly() {
        return pages.isEmpty();
    }

    public List<String> pages() {
        return pages;
    }

    public JsonObject find(String id) {
        var row = byId.get(id);
        // Returns a copy so that caller edits never reach the stored row; an unknown id gives
        // null.
        return row == null ? null : row.deepCopy();
    }

    public JsonArray search(String query, int limit) {
        var needle = query.toLowerCase(Locale.ROOT);
        var matches = new JsonArray();
        for (var row : byId.values()) {
            // Case-insensitive substring match, so an empty query matches every row. The limit is
            // checked after adding, so a limit below 1 still returns up to one row.
            if (!row.get("search_key").getAsString().contains(needle)) continue;
            matches.add(row.deepCopy());
            if (matches.size() >= limit) break;
        }
        return matches;
    }
}
