/*
 * Holds the history options and reads them strictly from the configuration JSON. parse rejects
 * unknown keys and wrongly typed values and fills absent keys from DEFAULT. The compact
 * constructor then checks the numeric ranges, so every instance, whether parsed or built directly,
 * is in range. toJson writes all five keys in a form that parse accepts back.
 */
package dev.pellano.editor.history;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Set;

/** The {@code history} block of the mod configuration. */
public record HistorySettings(boolean enabled, boolean recordReads, boolean recordItemOpens,
                              int maxRecords, int retentionDays) {
    /**
     * By default recording and read recording are on and item opens are off; 50,000 records and
     * 180 days both lie inside the constructor's ranges.
     */
    public static final HistorySettings DEFAULT =
            new HistorySettings(true, true, false, 50_000, 180);

    private static final Set<String> KEYS = Set.of("enabled", "recordReads", "recordItemOpens",
            "maxRecords", "retentionDays");

    public HistorySettings {
        if (maxRecords < 100 || maxRecords > 1_000_000) {
            throw new IllegalArgumentException("history.maxRecords must be 100-1000000");
        }
        // A retentionDays of 0 is allowed and makes HistoryStore.expired return false for every
        // record, turning age-based eviction off; maxRecords has no such off value.
        if (retentionDays < 0 || retentionDays > 36_500) {
            throw new IllegalArgumentException("history.retentionDays must be 0-36500");
        }
    }

    /** Strict parsing: unknown keys and wrongly typed values are rejected. */
    public static HistorySettings parse(JsonElement element) {
        // A Java null, meaning the block is absent, yields DEFAULT, while an explicit JSON null
        // fails the object check below.
        if (element == null) return DEFAULT;
        if (!element.isJsonObject()) throw new IllegalArgumentException("history must be an object");
        var object = element.getAsJsonObject();
        for (String key : object.keySet()) {
            if (!KEYS.contains(key)) throw new IllegalArgumentException("history." + key + " is not a setting");
        }
        return new HistorySettings(
                bool(object, "enabled", DEFAULT.enabled),
                bool(object, "recordReads", DEFAULT.recordReads),
                bool(object, "recordItemOpens", DEFAULT.recordItemOpens),
                integer(object, "maxRecords", DEFAULT.maxRecords),
                integer(object, "retentionDays", DEFAULT.retentionDays));
    }

    public JsonObject toJson() {
        var json = new JsonObject();
        json.addProperty("enabled", enabled);
        json.addProperty("recordReads", recordReads);
        json.addProperty("recordItemOpens", recordItemOpens);
        json.addProperty("maxRecords", maxRecords);
        json.addProperty("retentionDays", retentionDays);
        return json;
    }

    private static boolean bool(JsonObject json, String key, boolean fallback) {
        var value = json.get(key);
        if (value == null) return fallback;
        // Only a real JSON boolean is accepted; the string "true" or the number 1 throws.
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) return value.getAsBoolean();
        throw new IllegalArgumentException("history." + key + " must be true or false");
    }

    private static int integer(JsonObject json, String key, int fallback) {
        var value = json.get(key);
        if (value == null) return fallback;
        // Numeric strings such as "500" are refused, and so are fractions: 250.5 differs from its
        // rint and throws, while 250.0 passes.
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
                || value.getAsDouble() != Math.rint(value.getAsDouble())) {
            throw new IllegalArgumentException("history." + key + " must be a whole number");
        }
        return value.getAsInt();
    }
}
