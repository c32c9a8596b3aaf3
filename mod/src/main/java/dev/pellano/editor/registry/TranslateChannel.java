/*
 * Answers a translation lookup request by validating its fields, resolving each allowed key
 * against the given Language, and paging the resulting id-to-name entries. A validation failure is
 * not thrown to the caller: it leaves the entry list empty and puts the error message on every
 * page. A correlation object holding any accepted requestId is passed to RegistryPages.split along
 * with the entries.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.pellano.editor.EditorI18n;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.locale.Language;

public final class TranslateChannel {
    /**
     * Process-wide counter that gives each pages call a distinct generation label, such as
     * "translate-1" and then "translate-2".
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private TranslateChannel() {
    }

    public static List<JsonObject> pages(JsonObject request, Language language) {
        String generation = "translate-" + SEQUENCE.incrementAndGet();
        JsonObject correlation = new JsonObject();
        JsonArray entries = new JsonArray();
        String error = null;
        try {
            // The whole request, once serialized, may be at most 8192 chars long.
            if (request.toString().length() > 8192) {
                throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.translatechannel.479f7e5081"));
            }
            // requestId is optional, but if present it must be a string of at most 80 chars. It is
            // copied into correlation before the keys are checked, so a later keys failure still
            // keeps it.
            if (request.has("requestId")) {
                com.google.gson.JsonElement requestId = request.get("requestId");
                if (!requestId.isJsonPrimitive() || !requestId.getAsJsonPrimitive().isString()
                        || requestId.getAsString().length() > 80) {
                    throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.translatechannel.5da38d91a1"));
                }
                correlation.add("requestId", requestId.deepCopy());
            }
            var keys = request.get("keys");
            if (keys == null || !keys.isJsonArray() || keys.getAsJsonArray().size() > 200) {
                throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.translatechannel.a4c365a088"));
            }
            HashSet<String> unique = new HashSet<>();
            // Non-string elements are skipped silently. A key is kept only if it is at most 256
            // chars, uses only letters, digits and _ . : / -, is seen for the first time, and
            // exists in the language.
            for (var element : keys.getAsJsonArray()) {
                if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                    String key = element.getAsString();
                    if (key.length() <= 256 && key.matches("[A-Za-z0-9_.:/-]+")
                            && unique.add(key) && language.has(key)) {
                        String translated = language.getOrDefault(key);
                        // Translations that equal the key or run over 4096 chars are dropped, as
                        // is any entry whose JSON exceeds 9000 chars.
                        if (translated == null || translated.equals(key) || translated.length() > 4096) continue;
                        JsonObject entry = new JsonObject();
                        entry.addProperty("id", key);
                        entry.addProperty("name", translated);
                        if (entry.toString().length() <= 9000) {
                            entries.add(entry);
                        }
                    }
                }
            }
        } catch (IllegalArgumentException exception) {
            entries = new JsonArray();
            error = exception.getMessage();
        }

        // Pages are cut with a limit of 11_000, and each page is then read back through its
        // "entries" array.
        List<JsonObject> pages = RegistryPages.split("translate", generation, entries, correlation, 11_000);
        // Each page also carries its entries as an id-to-name object.
        for (JsonObject page : pages) {
            JsonObject map = new JsonObject();
            for (com.google.gson.JsonElement element : page.getAsJsonArray("entries")) {
                JsonObject entry = element.getAsJsonObject();
                map.add(entry.get("id").getAsString(), entry.get("name"));
            }
            page.add("map", map);
            if (error != null) {
                page.addProperty("error", error);
            }
            // The map repeats every name already in entries, so a page can exceed this limit here;
            // that is a hard failure, not a trim.
            if (page.toString().length() > 24_000) {
                throw new IllegalStateException(EditorI18n.tr("cadeditor.message.translatechannel.84275183aa"));
            }
        }
        return pages;
    }
}
