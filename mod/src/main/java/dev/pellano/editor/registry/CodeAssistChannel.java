/*
 * Serves code-assist requests from local editor documents. Messages arrive on "code_assist" and
 * are checked on the client thread. Each driver keeps at most one pending request per view name,
 * capped at eight views and twenty counted requests per second. A client tick handler then answers
 * at most two pending entries per tick across all drivers, resolving them with CodeAssistResolver
 * against the current level's registries. A request queued in one level and answered in another is
 * rejected. A cancel entry replaces the queued request for its view and produces a "cancelled"
 * reply. Every reply is patched as "code_assist.result" carrying version 1, the requestId and an
 * "ok" flag.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.oriel.mod.client.DocumentDriver;
import dev.pellano.editor.EditorDiagnostics;
import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.platform.ClientPlatform;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;

/** Client-side, bounded, cancelable code-assist channel for editor documents. */
public final class CodeAssistChannel {
    /**
     * Per-driver state; weak keys, and the entry is also removed when the driver closes.
     */
    private static final Map<DocumentDriver, State> STATES = new WeakHashMap<>();
    /**
     * An access-ordered map that evicts its eldest entry beyond 48 acts as an LRU cache of derived
     * schemas keyed by component name.
     */
    private static final Map<String, com.google.gson.JsonObject> SCHEMAS =
            new java.util.LinkedHashMap<>(64, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, com.google.gson.JsonObject> eldest) {
                    return size() > 48;
                }
            };
    /**
     * The level the schema cache belongs to, compared by identity on each tick.
     */
    private static Object schemaWorld;
    /**
     * Makes the tick handler register only once for all drivers.
     */
    private static boolean initialized;

    /**
     * Holds the document the queue belongs to, the whole second being counted, requests counted in
     * it, and pending entries by view name in insertion order.
     */
    private static final class State {
        Object document;
        long second;
        int requests;
        final java.util.LinkedHashMap<String, Pending> views = new java.util.LinkedHashMap<>();
    }
    /**
     * A cancel entry has a null request; level records the world the request was queued in.
     */
    private record Pending(String id, CodeAssistResolver.Request request, Object level, boolean cancel) {}

    private CodeAssistChannel() {}

    public static void attach(DocumentDriver driver) {
        // Server sessions are never served here, and a repeated attach does not register a second
        // set of handlers.
        if (driver.serverSession() || STATES.containsKey(driver)) return;
        STATES.put(driver, new State());
        driver.onMessage("code_assist", value -> accept(driver, value));
        driver.onClose(() -> STATES.remove(driver));
        if (!initialized) {
            initialized = true;
            ClientPlatform.get().onTick(mc -> tick());
        }
    }

    private static void accept(DocumentDriver driver, JsonElement value) {
        Minecraft mc = Minecraft.getInstance();
        // Messages from other threads are re-posted to the client thread, where the tick also
        // reads the same state.
        if (!mc.isSameThread()) {
            mc.execute(() -> accept(driver, value));
            return;
        }
        State state = STATES.get(driver);
        if (state == null || driver.serverSession()) return;
        // A new document discards queued work and resets the counter, as the tick does.
        if (state.document != driver.document()) {
            state.document = driver.document();
            state.views.clear();
            state.requests = 0;
        }
        // Errors raised before requestId is read are reported with this default id.
        String id = "";
        try {
            if (value == null || !value.isJsonObject() || value.toString().length() > 8192) {
                throw new IllegalArgumentException("BAD_REQUEST");
            }
            JsonObject request = value.getAsJsonObject();
            id = text(request, "requestId", null, 128);
            String view = text(request, "view", "code", 128);
            if (id == null || id.isEmpty() || view.isEmpty()) throw new IllegalArgumentException("BAD_REQUEST");
            // A request for a view already queued is allowed even at eight views, since it
            // replaces that entry.
            if (!state.views.containsKey(view) && state.views.size() >= 8) {
                error(driver, id, "BUSY", EditorI18n.tr("cadeditor.message.codeassistchannel.too_many_views"));
                return;
            }
            // Requests are counted per whole second of nanoTime; e.g. the 21st counted request
            // within one second is answered BUSY, and the count restarts at the next second.
            long second = System.nanoTime() / 1_000_000_000L;
            if (state.second != second) { state.second = second; state.requests = 0; }
            // The old entry is dropped first, so even a request later rejected as rate-limited or
            // offline removes the previously queued one for that view.
            state.views.remove(view);
            // Cancels return before the counter increments, so they are never rate-limited.
            if (request.has("cancel") && request.get("cancel").isJsonPrimitive()
                    && request.get("cancel").getAsBoolean()) {
                state.views.put(view, new Pending(id, null, mc.level, true));
                return;
            }
            if (++state.requests > 20) {
                error(driver, id, "BUSY", EditorI18n.tr("cadeditor.message.codeassistchannel.rate_limited"));
                return;
            }
            if (mc.level == null) {
                error(driver, id, "UNAVAILABLE", EditorI18n.tr("cadeditor.ui.codeassist.completion_offline"));
                return;
            }
            // Only the latest request per view is kept queued.
            state.views.put(view, new Pending(id, parse(request), mc.level, false));
        } catch (RuntimeException invalid) {
            // Any validation failure from parse or text lands here as BAD_REQUEST.
            error(driver, id, "BAD_REQUEST", EditorI18n.tr("cadeditor.message.codeassistchannel.bad_request"));
        }
    }

    /**
     * Validates and converts a request. root must be stack, component or nbt (default nbt), and
     * mode must be key or value (default value). path holds up to 24 strings, siblings up to 64,
     * and values up to 16 entries, each at most 256 characters. The limit defaults to 100 and is
     * clamped to 1..200, e.g. 500 becomes 200 and 0 becomes 1. The result's collections are
     * immutable copies.
     */
    static CodeAssistResolver.Request parse(JsonObject request) {
        String root = text(request, "root", "nbt", 16);
        if (!Set.of("stack", "component", "nbt").contains(root)) throw new IllegalArgumentException("BAD_REQUEST");
        String mode = text(request, "mode", "value", 8);
        if (!mode.equals("key") && !mode.equals("value")) throw new IllegalArgumentException("BAD_REQUEST");
        List<String> path = new ArrayList<>();
        if (request.has("path")) {
            if (!(request.get("path") instanceof JsonArray array) || array.size() > 24)
                throw new IllegalArgumentException("BAD_REQUEST");
            for (JsonElement e : array) path.add(string(e, 256));
        }
        Set<String> siblings = new LinkedHashSet<>();
        if (request.has("siblings")) {
            if (!(request.get("siblings") instanceof JsonArray array) || array.size() > 64)
                throw new IllegalArgumentException("BAD_REQUEST");
            // Duplicate siblings collapse into one while keeping first-seen order.
            for (JsonElement e : array) siblings.add(string(e, 256));
        }
        Map<String, String> values = new LinkedHashMap<>();
        if (request.has("values")) {
            if (!(request.get("values") instanceof JsonObject object) || object.size() > 16)
                throw new IllegalArgumentException("BAD_REQUEST");
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                if (entry.getKey().length() > 256) throw new IllegalArgumentException("BAD_REQUEST");
                values.put(entry.getKey(), string(entry.getValue(), 256));
            }
        }
        int limit = 100;
        if (request.has("limit")) {
            if (!request.get("limit").isJsonPrimitive() || !request.getAsJsonPrimitive("limit").isNumber())
                throw new IllegalArgumentException("BAD_REQUEST");
            limit = Math.max(1, Math.min(200, request.get("limit").getAsInt()));
        }
        return new CodeAssistResolver.Request(root, text(request, "component", null, 256),
                text(request, "item", null, 256), List.copyOf(path), mode.equals("key"),
                text(request, "prefix", "", 256), Set.copyOf(siblings), Map.copyOf(values), limit);
    }

    /**
     * Accepts only a JSON string of at most max characters, so numbers and booleans are rejected.
     */
    private static String string(JsonElement e, int max) {
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString() || e.getAsString().length() > max)
            throw new IllegalArgumentException("BAD_REQUEST");
        return e.getAsString();
    }

    /**
     * A missing or JSON-null member yields the fallback, which may itself be null, as for
     * requestId.
     */
    private static String text(JsonObject request, String name, String fallback, int max) {
        return request.has(name) && !request.get(name).isJsonNull() ? string(request.get(name), max) : fallback;
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // The schema cache is emptied whenever the level object changes, so schemas from one
        // world's registries are not reused in another.
        if (schemaWorld != mc.level) {
            schemaWorld = mc.level;
            SCHEMAS.clear();
        }
        int delivered = 0;
        // Iterates a copy so STATES can change during delivery; the check below skips drivers
        // whose state was removed or replaced meanwhile.
        for (Map.Entry<DocumentDriver, State> entry : List.copyOf(STATES.entrySet())) {
            DocumentDriver driver = entry.getKey();
            State state = entry.getValue();
            if (STATES.get(driver) != state) continue;
            // A document change drops queued entries without replying and skips the driver for
            // this tick.
            if (state.document != driver.document()) {
                state.views.clear();
                state.document = driver.document();
                state.requests = 0;
                continue;
            }
            // At most two responses are delivered per client tick.
            for (Map.Entry<String, Pending> view : new ArrayList<>(state.views.entrySet())) {
                Pending pending = view.getValue();
                if (pending == null) continue;
                // Returning ends the whole tick; remaining entries stay queued, and the two-reply
                // budget is shared by all drivers.
                if (delivered >= 2) return;
                delivered++;
                // The entry is removed before handling, so a failing request is answered once and
                // never retried.
                state.views.remove(view.getKey());
                if (pending.cancel()) {
                    JsonObject result = base(pending.id());
                    result.addProperty("ok", true);
                    result.addProperty("cancelled", true);
                    driver.patch("code_assist.result", result);
                } else if (mc.level == null || mc.level != pending.level()) {
                    error(driver, pending.id(), "UNAVAILABLE",
                            EditorI18n.tr("cadeditor.message.codeassistchannel.world_changed"));
                } else try {
                    RegistryAccess access = mc.level.registryAccess();
                    CodeAssistResolver.Schemas derive = CodeAssistResolver.derived(access);
                    // Schemas come from the shared cache first, and a component is derived only on
                    // a miss and then stored.
                    CodeAssistResolver resolver = new CodeAssistResolver(access, component -> {
                        JsonObject cached = SCHEMAS.get(component);
                        if (cached == null) {
                            cached = derive.root(component);
                            SCHEMAS.put(component, cached);
                        }
                        return cached;
                    });
                    JsonObject result = resolver.resolve(pending.request());
                    result.addProperty("version", 1);
                    result.addProperty("requestId", pending.id());
                    result.addProperty("ok", true);
                    driver.patchJson("code_assist.result", result.toString());
                } catch (RuntimeException failure) {
                    EditorDiagnostics.failure("code_assist", "resolve", failure);
                    String message = String.valueOf(failure.getMessage());
                    // The failure message becomes the reason, cut to 512 characters.
                    error(driver, pending.id(), "FAILED", message.substring(0, Math.min(512, message.length())));
                }
            }
        }
    }

    /**
     * Every reply starts from this version and requestId pair.
     */
    private static com.google.gson.JsonObject base(String id) {
        JsonObject out = new JsonObject();
        out.addProperty("version", 1);
        out.addProperty("requestId", id);
        return out;
    }

    /**
     * Error replies carry ok=false, a short code such as BUSY or FAILED, and a readable reason.
     */
    private static void error(DocumentDriver driver, String id, String code, String reason) {
        JsonObject out = base(id);
        out.addProperty("ok", false);
        out.addProperty("error", code);
        out.addProperty("reason", reason);
        driver.patch("code_assist.result", out);
    }
}
