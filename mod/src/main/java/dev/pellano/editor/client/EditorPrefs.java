package dev.pellano.editor.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.pellano.editor.EditorDiagnostics;
import dev.pellano.editor.platform.Platform;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Pattern;

/**
 * The editor page's preferences and drafts, kept as one JSON object on the client thread and
 * written to {@code config/cadeditor/prefs.json}. Changes are saved a few seconds later by
 * {@link #tick()}, or at once by {@link #flush()}.
 */
public final class EditorPrefs {
    /** Drafts live under this key of the stored object; the page's prefs never replace it. */
    private static final String DRAFTS = "drafts";
    /** The same cap as the draft channel's uploads and patches. */
    private static final int MAX_DRAFT_CHARS = 8_388_608;
    /**
     * World keys are "world|" plus the 64-hex scope of WorldDraftHost and a bar, so a draft never
     * leaks into another world's namespace.
     */
    private static final Pattern WORLD_KEY = Pattern.compile("world\\|[0-9a-f]{64}\\|.+");
    /** 100 client ticks, about five seconds, between a change and its deferred save. */
    private static final int SAVE_DELAY = 100;
    private static JsonObject prefs;
    private static int saveIn = -1;

    private EditorPrefs() {
    }

    /** A copy of the current prefs, drafts included, as the page receives them. */
    public static JsonObject read() {
        return load().deepCopy();
    }

    /**
     * Takes the page's prefs message. Only an object is taken, the drafts stay as they are, and
     * uiScale and uiAnimations are kept only with the types their readers expect.
     */
    public static void accept(JsonElement value) {
        if (value == null || !value.isJsonObject()) return;
        JsonObject current = load();
        for (var entry : value.getAsJsonObject().entrySet()) {
            String key = entry.getKey();
            JsonElement next = entry.getValue();
            if (key.equals(DRAFTS)) continue;
            if (key.equals("uiScale") && !(next instanceof JsonPrimitive p && p.isNumber())) continue;
            if (key.equals("uiAnimations") && !(next instanceof JsonPrimitive p && p.isBoolean())) continue;
            if (next == null || next.isJsonNull()) current.remove(key);
            else current.add(key, next.deepCopy());
        }
        changed();
    }

    /** Saves a pending change now. */
    public static void flush() {
        if (saveIn < 0 || prefs == null) return;
        saveIn = -1;
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            // Written beside the file and moved over it, so a crash never leaves half a file.
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temporary, prefs.toString(), StandardCharsets.UTF_8);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException e) {
            EditorDiagnostics.failure("prefs.flush", file.toString(), e);
        }
    }

    /** Called every client tick; saves once the delay after the last change has run out. */
    public static void tick() {
        if (saveIn > 0) saveIn--;
        else if (saveIn == 0) flush();
    }

    /** A draft key is 1 to 256 characters without controls; world keys also need their scope. */
    public static boolean validDraftKey(String key) {
        if (key == null || key.isEmpty() || key.length() > 256) return false;
        for (int i = 0; i < key.length(); i++)
            if (Character.isISOControl(key.charAt(i))) return false;
        return !key.startsWith("world|") || WORLD_KEY.matcher(key).matches();
    }

    /** Stores a draft; false for an invalid key or a value over the draft cap. */
    public static boolean putDraft(String key, String value) {
        if (!validDraftKey(key) || value == null || value.length() > MAX_DRAFT_CHARS) return false;
        drafts().addProperty(key, value);
        changed();
        return true;
    }

    /** Removes a draft; false only for an invalid key, so clearing a missing draft succeeds. */
    public static boolean clearDraft(String key) {
        if (!validDraftKey(key)) return false;
        if (drafts().remove(key) != null) changed();
        return true;
    }

    /** The draft as a JSON string, or JSON null when there is none. */
    public static JsonElement getDraft(String key) {
        String value = peekDraft(key);
        return value == null ? JsonNull.INSTANCE : new JsonPrimitive(value);
    }

    /** The stored draft text, or null. */
    public static String peekDraft(String key) {
        if (key == null) return null;
        JsonElement value = drafts().get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static JsonObject drafts() {
        JsonObject current = load();
        if (current.get(DRAFTS) instanceof JsonObject drafts) return drafts;
        JsonObject drafts = new JsonObject();
        current.add(DRAFTS, drafts);
        return drafts;
    }

    private static void changed() {
        saveIn = SAVE_DELAY;
    }

    /** Read on first use; a missing or unreadable file starts empty prefs. */
    private static JsonObject load() {
        if (prefs != null) return prefs;
        prefs = new JsonObject();
        Path file = file();
        try {
            if (Files.isRegularFile(file)
                    && JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)) instanceof JsonObject stored)
                prefs = stored;
        } catch (IOException | RuntimeException e) {
            EditorDiagnostics.failure("prefs.load", file.toString(), e);
        }
        return prefs;
    }

    private static Path file() {
        return Platform.get().configDir().resolve("cadeditor").resolve("prefs.json");
    }
}
