// Stand-in for Minecraft's class net.minecraft.locale.Language, written for this project.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The current language's translations. By default it holds the en_us files found on the class
 * path under assets/minecraft/lang (none in this stand-in, so every key answers itself); tests and
 * the client replace it with inject.
 */
public abstract class Language {
    private static volatile Language instance = fromMap(loadDefault());

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    /** A language answering from a fixed map of keys to patterns. */
    public static Language fromMap(Map<String, String> translations) {
        Map<String, String> copy = Map.copyOf(translations);
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                return copy.getOrDefault(key, fallback);
            }

            @Override
            public boolean has(String key) {
                return copy.containsKey(key);
            }
        };
    }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public boolean isDefaultRightToLeft() {
        return false;
    }

    private static Map<String, String> loadDefault() {
        Map<String, String> out = new LinkedHashMap<>();
        try (InputStream in = Language.class.getResourceAsStream("/assets/minecraft/lang/en_us.json")) {
            if (in == null) return out;
            JsonObject object = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) out.put(entry.getKey(), entry.getValue().getAsString());
        } catch (Exception ignored) {
            // A broken file leaves the language empty.
        }
        return out;
    }
}
