/*
 * Converts Gson rows to plain Java values for search rows and back: compact() maps objects to
 * field maps, arrays to immutable lists and primitives to Boolean, Number or String, and json()
 * reverses that for legacy() and wire().
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.pellano.editor.registry.search.RowFields;
import dev.pellano.editor.registry.search.SearchIndex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SearchRows {
    private SearchRows() {}

    public static Map<String, Object> compact(JsonObject row) {
        Map<String, Object> values = new LinkedHashMap<>();
        row.entrySet().forEach(e -> values.put(e.getKey(), value(e.getValue())));
        return new RowFields(values);
    }

    /**
     * Recurses through nested objects and arrays; JSON null becomes the Null.VALUE marker because
     * List.copyOf rejects null elements.
     */
    private static Object value(JsonElement e) {
        if (e.isJsonNull()) return Null.VALUE;
        if (e.isJsonObject()) return compact(e.getAsJsonObject());
        if (e.isJsonArray()) {
            List<Object> out = new ArrayList<>();
            e.getAsJsonArray().forEach(v -> out.add(value(v)));
            return List.copyOf(out);
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isBoolean() ? p.getAsBoolean() : p.isNumber() ? p.getAsNumber() : p.getAsString();
    }

    /**
     * A private marker, so json() can tell a JSON null apart from any real value.
     */
    private enum Null {
        VALUE
    }

    /**
     * Any value that is not the marker, a map, a list, a Boolean or a Number is cast to String,
     * matching the types value() produces.
     */
    private static JsonElement json(Object value) {
        if (value == Null.VALUE) return JsonNull.INSTANCE;
        if (value instanceof Map<?, ?> map) {
            JsonObject out = new JsonObject();
            map.forEach((k, v) -> out.add((String) k, json(v)));
            return out;
        }
        if (value instanceof List<?> list) {
            JsonArray out = new JsonArray();
            list.forEach(v -> out.add(json(v)));
            return out;
        }
        if (value instanceof Boolean b) return new JsonPrimitive(b);
        if (value instanceof Number n) return new JsonPrimitive(n);
        return new JsonPrimitive((String) value);
    }

    /**
     * Rows that kept their fields are rebuilt in full in stored key order; otherwise only id, name
     * and a non-empty subtitle are written.
     */
    public static JsonObject legacy(SearchIndex.Row row) {
        if (!row.fields().isEmpty()) return json(row.fields()).getAsJsonObject();
        JsonObject out = new JsonObject();
        out.addProperty("id", row.id());
        out.addProperty("name", row.name());
        if (!row.subtitle().isEmpty()) out.addProperty("subtitle", row.subtitle());
        return out;
    }

    /**
     * Adds namespace on top of legacy(), replacing any namespace field the stored row had.
     */
    public static JsonObject wire(SearchIndex.Row row) {
        JsonObject out = legacy(row);
        out.addProperty("namespace", row.namespace());
        return out;
    }
}
