// Stand-in for Minecraft's class net.minecraft.locale.Language, written for this project.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * The current language's translations. By default it holds the game's en_us file (assets/minecraft/lang/en_us.json on
 * the class path), as on a server; the client replaces it with inject when its language is loaded.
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

    /** Reads a language file, a flat JSON object of keys to patterns, giving each pair to the output. */
    public static void loadFromJson(InputStream in, BiConsumer<String, String> output) {
        JsonObject object = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) output.accept(entry.getKey(), entry.getValue().getAsString());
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
            if (in != null) loadFromJson(in, out::put);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        return out;
    }
}
