/*
 * Produces order-independent SHA-256 hex digests of player preset data. section rewrites one
 * section into a canonical form, with validated item stacks reduced to a fixed key set and rows
 * sorted by slot or id. template hashes a whole object as it stands. Both pass through sorted,
 * which orders object keys and normalises numbers before the UTF-8 JSON text is digested.
 */
package dev.pellano.editor.vault;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.pellano.editor.EditorI18n;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Canonical SHA-256 hashes of player preset sections and templates. */
final class PlayerPresetHash {
    private PlayerPresetHash() {}

    /** Rows are ordered: inventory/equipment/ender by slot, attributes/effects by id; attribute modifiers are ordered by id. */
    static String section(String name, JsonElement value, VaultStore.Validator validator) {
        // Works on a deep copy, so the caller's section is left unchanged.
        JsonElement canonical = value.deepCopy();
        if (Set.of("inventory", "equipment", "ender").contains(name)) {
            JsonArray slots = canonical.getAsJsonObject().getAsJsonArray("slots");
            for (JsonElement slotElement : slots) {
                JsonObject slot = slotElement.getAsJsonObject();
                JsonObject stack = slot.getAsJsonObject("stack");
                // Empty-slot markers are hashed as given. Other stacks go through the validator:
                // its own Failure is passed on unchanged, and any other runtime error is reported
                // as INVALID_STACK.
                if (stack.has("empty")) continue;
                JsonObject stored;
                try { stored = validator.validate(stack).stack(); }
                catch (VaultStore.Failure failure) { throw failure; }
                catch (RuntimeException failure) {
                    throw new VaultStore.Failure("INVALID_STACK", EditorI18n.tr("cadeditor.message.playerpresethash.b54458a994", failure.getMessage()));
                }
                // Only the five listed keys of the validated stack survive, so extra fields such
                // as slot or label on the stack do not affect the hash.
                JsonObject clean = new JsonObject();
                for (String k : List.of("id", "count", "comps", "removed", "component_snbt"))
                    if (stored.has(k)) clean.add(k, stored.get(k));
                slot.add("stack", clean);
            }
            // Slot rows are sorted numerically, so slots listed as 5, 1, 3 hash the same as 1, 3,
            // 5.
            canonical.getAsJsonObject().add("slots", ordered(slots, "slot", true));
        } else if (name.equals("attributes") || name.equals("effects")) {
            if (name.equals("attributes")) {
                for (JsonElement attr : canonical.getAsJsonArray()) {
                    JsonObject row = attr.getAsJsonObject();
                    if (row.has("modifiers"))
                        row.add("modifiers", ordered(row.getAsJsonArray("modifiers"), "id", false));
                }
            }
            // Attribute and effect rows are sorted by id as strings, after each attribute's
            // modifiers were sorted the same way. Any other section name gets no row reordering.
            canonical = ordered(canonical.getAsJsonArray(), "id", false);
        }
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(sorted(canonical).toString().getBytes(StandardCharsets.UTF_8))); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    /**
     * Returns a new array of the same rows sorted by field. Every element must be an object
     * carrying field, and two rows whose field reads as the same string are rejected as
     * BAD_REQUEST.
     */
    private static JsonArray ordered(JsonArray array, String field, boolean numeric) {
        ArrayList<JsonObject> rows = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (JsonElement element : array) {
            if (!element.isJsonObject() || !element.getAsJsonObject().has(field))
                throw new VaultStore.Failure("BAD_REQUEST", EditorI18n.tr("cadeditor.message.playerpresethash.28443a421b", field));
            JsonObject row = element.getAsJsonObject(); String identity = row.get(field).getAsString();
            if (!seen.add(identity)) throw new VaultStore.Failure("BAD_REQUEST", EditorI18n.tr("cadeditor.message.playerpresethash.04ec304c2b", identity));
            rows.add(row);
        }
        rows.sort(numeric ? Comparator.comparingInt(row -> row.get(field).getAsInt()) : Comparator.comparing(row -> row.get(field).getAsString()));
        JsonArray result = new JsonArray(); rows.forEach(result::add); return result;
    }

    /** Template hash; object keys are sorted recursively. */
    static String template(JsonObject value) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(sorted(value).toString().getBytes(StandardCharsets.UTF_8))); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    /**
     * Object keys follow String natural order, so an uppercase key such as Zeta sorts before
     * alpha. Arrays keep their order and only their elements are canonicalised. Strings, booleans
     * and nulls pass through unchanged.
     */
    private static JsonElement sorted(JsonElement value) {
        if (value.isJsonObject()) { JsonObject out = new JsonObject(); for (String key : new TreeSet<>(value.getAsJsonObject().keySet())) out.add(key, sorted(value.getAsJsonObject().get(key))); return out; }
        if (value.isJsonArray()) { JsonArray out = new JsonArray(); value.getAsJsonArray().forEach(entry -> out.add(sorted(entry))); return out; }
        // Canonicalize JSON numbers (16 and 16.0 byte-encode differently).
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber())
            return new JsonPrimitive(value.getAsBigDecimal().stripTrailingZeros());
        return value;
    }
}
