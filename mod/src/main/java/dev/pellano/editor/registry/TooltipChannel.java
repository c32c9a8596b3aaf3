/*
 * Serves tooltip preview requests that arrive on a document driver's "tooltip" message channel on
 * the client. accept() validates each request on the game thread and stores at most one pending
 * request per named view in that driver's State. tick(), registered once on the client tick, later
 * decodes the stack, renders it through TooltipPreview and patches "tooltip.result" back, or sends
 * an error result instead. A new document, a closed driver or a newer request for the same view
 * discards pending work, and results are only sent while their request is still the current one.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.oriel.mod.client.DocumentDriver;
import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.StackCodec;
import dev.pellano.editor.platform.ClientPlatform;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class TooltipChannel {
    /**
     * Per-driver state, weakly keyed by driver and only touched on the game thread.
     */
    private static final Map<DocumentDriver, State> STATES = new WeakHashMap<>();
    /**
     * Guards the single tick hook shared by all drivers.
     */
    private static boolean initialized;

    private static final class State {
        Object document;
        /**
         * second and requests form a one-second rate window; views holds, per view name in
         * first-use order, the pending request, or null when nothing is waiting.
         */
        long second;
        int requests;
        final LinkedHashMap<String, Pending> views = new LinkedHashMap<>();
    }

    /**
     * stack is a private copy of the request's stack JSON; level records the world at request time
     * so that a world change makes the request unavailable.
     */
    private record Pending(String id, JsonObject stack, boolean advanced, Object level, boolean cancel) {
    }

    private TooltipChannel() {
    }

    public static void attach(DocumentDriver driver) {
        // Server sessions are ignored, and attaching the same driver twice has no effect.
        if (driver.serverSession() || STATES.containsKey(driver)) return;
        STATES.put(driver, new State());
        driver.onMessage("tooltip", value -> accept(driver, value));
        driver.onClose(() -> STATES.remove(driver));
        if (!initialized) {
            initialized = true;
            ClientPlatform.get().onTick(mc -> tick());
        }
    }

    private static void accept(DocumentDriver driver, JsonElement value) {
        Minecraft mc = Minecraft.getInstance();
        // Messages can arrive off the game thread, so they are re-posted and all State access
        // happens on that thread.
        if (!mc.isSameThread()) {
            mc.execute(() -> accept(driver, value));
            return;
        }
        State state = STATES.get(driver);
        if (state == null || driver.serverSession()) return;
        // A new document wipes pending views and the rate count before the request is looked at.
        if (state.document != driver.document()) {
            state.document = driver.document();
            state.views.clear();
            state.requests = 0;
        }
        String id = "";
        try {
            // Requests that are not an object or exceed 8192 characters when serialized are
            // rejected; id is still empty here, so the error reply carries an empty requestId.
            if (value == null || !value.isJsonObject() || value.toString().length() > 8192) {
                throw new IllegalArgumentException("BAD_REQUEST");
            }
            JsonObject request = value.getAsJsonObject();
            id = text(request, "requestId", null);
            String view = text(request, "view", "tooltip");
            // requestId is required and view defaults to "tooltip"; both must be 1 to 128
            // characters.
            if (id == null || id.isEmpty() || id.length() > 128 || view.isEmpty() || view.length() > 128) {
                throw new IllegalArgumentException("BAD_REQUEST");
            }
            for (String field : List.of("advanced", "cancel")) {
                if (request.has(field) && (!request.get(field).isJsonPrimitive() || !request.getAsJsonPrimitive(field).isBoolean())) {
                    throw new IllegalArgumentException("BAD_REQUEST");
                }
            }
            // At most 8 distinct view names per document; new names beyond that are refused with
            // BUSY while existing names keep working.
            if (!state.views.containsKey(view) && state.views.size() >= 8) {
                error(driver, id, "BUSY", EditorI18n.tr("cadeditor.message.tooltipchannel.9386931815"));
                return;
            }
            // The rate window is whole seconds of System.nanoTime(), so it resets when the second
            // value changes, not 1 s after the first request.
            long second = System.nanoTime() / 1_000_000_000L;
            if (state.second != second) {
                state.second = second;
                state.requests = 0;
            }
            // Every request that gets this far, even one refused below, first clears its view's
            // pending request, so the newest request supersedes older ones.
            state.views.put(view, null);
            // Cancels are queued rather than answered here, and they do not count toward the rate
            // limit.
            if (request.has("cancel") && request.get("cancel").getAsBoolean()) {
                state.views.put(view, new Pending(id, null, false, mc.level, true));
                return;
            }
            // The 21st and later non-cancel requests within one second window get BUSY.
            if (++state.requests > 20) {
                error(driver, id, "BUSY", EditorI18n.tr("cadeditor.message.tooltipchannel.cdfcd351d3"));
                return;
            }
            if (mc.level == null || mc.player == null) {
                error(driver, id, "UNAVAILABLE", EditorI18n.tr("cadeditor.message.worldeditorclient.b889ddd197"));
                return;
            }
            if (!request.has("stack") || !request.get("stack").isJsonObject()) {
                throw new IllegalArgumentException("BAD_REQUEST");
            }
            state.views.put(view, new Pending(id, request.getAsJsonObject("stack").deepCopy(),
                    request.has("advanced") && request.get("advanced").getAsBoolean(), mc.level, false));
        } catch (RuntimeException invalid) {
            error(driver, id, "BAD_REQUEST", EditorI18n.tr("cadeditor.message.tooltipchannel.e560c94d49"));
        }
    }

    /**
     * Returns fallback only when the field is absent; a present field that is not a JSON string
     * throws.
     */
    private static String text(JsonObject request, String name, String fallback) {
        if (!request.has(name)) return fallback;
        JsonElement value = request.get(name);
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) return value.getAsString();
        throw new IllegalArgumentException("BAD_REQUEST");
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        int delivered = 0;
        // Iterates a copy because sending results can close a driver and remove it from STATES;
        // entries whose state was removed or replaced are skipped.
        for (Map.Entry<DocumentDriver, State> entry : List.copyOf(STATES.entrySet())) {
            DocumentDriver driver = entry.getKey();
            State state = entry.getValue();
            if (STATES.get(driver) != state) continue;
            // A document change seen here resets the state and defers that driver to a later tick.
            if (state.document != driver.document()) {
                state.views.clear();
                state.document = driver.document();
                state.requests = 0;
                continue;
            }
            for (Map.Entry<String, Pending> view : new ArrayList<>(state.views.entrySet())) {
                Pending pending = view.getValue();
                if (pending == null) continue;
                // At most two pending requests are handled per tick across all drivers; the rest
                // stay stored and are handled on later ticks.
                if (delivered >= 2) return;
                Object document = state.document;
                delivered++;
                if (pending.cancel()) {
                    state.views.put(view.getKey(), null);
                    JsonObject result = base(pending.id());
                    result.addProperty("ok", true);
                    result.addProperty("cancelled", true);
                    driver.patch("tooltip.result", result);
                    continue;
                }
                if (mc.level == null || mc.player == null || mc.level != pending.level()) {
                    state.views.put(view.getKey(), null);
                    error(driver, pending.id(), "UNAVAILABLE", EditorI18n.tr("cadeditor.message.tooltipchannel.73afbaa667"));
                    continue;
                }
                ItemStack stack;
                try {
                    stack = StackCodec.decode(pending.stack(), mc.level.registryAccess());
                } catch (RuntimeException invalid) {
                    // Replies only if the driver, document and view still hold this same request;
                    // otherwise the failure is dropped silently.
                    if (STATES.get(driver) == state && driver.document() == document
                            && state.views.get(view.getKey()) == pending) {
                        state.views.put(view.getKey(), null);
                        error(driver, pending.id(), "INVALID_STACK", reason(invalid));
                    }
                    continue;
                }
                try {
                    JsonObject result = TooltipPreview.render(pending.id(), stack, Item.TooltipContext.of(mc.level), mc.player, pending.advanced());
                    // The same check, plus the world still being the recorded one, guards the
                    // rendered result; otherwise nothing is sent and the view is left as it is.
                    if (STATES.get(driver) == state && driver.document() == document && state.document == document
                            && mc.level == pending.level() && state.views.get(view.getKey()) == pending) {
                        state.views.put(view.getKey(), null);
                        driver.patchJson("tooltip.result", result.toString());
                    }
                } catch (RuntimeException failure) {
                    if (STATES.get(driver) == state && driver.document() == document
                            && state.views.get(view.getKey()) == pending) {
                        state.views.put(view.getKey(), null);
                        error(driver, pending.id(), "TOOLTIP_FAILED", reason(failure));
                    }
                }
            }
        }
    }

    /**
     * Falls back to the exception's class name when it has no message, and caps the reason at 512
     * characters.
     */
    private static String reason(RuntimeException failure) {
        String message = failure.getMessage();
        if (message == null) message = failure.getClass().getSimpleName();
        return message.substring(0, Math.min(512, message.length()));
    }

    /**
     * Every reply carries version 1 and the requestId it answers.
     */
    private static JsonObject base(String id) {
        JsonObject out = new JsonObject();
        out.addProperty("version", 1);
        out.addProperty("requestId", id);
        return out;
    }

    private static void error(DocumentDriver driver, String id, String code, String reason) {
        JsonObject out = base(id);
        out.addProperty("ok", false);
        out.addProperty("error", code);
        out.addProperty("reason", reason);
        driver.patch("tooltip.result", out);
    }

}
