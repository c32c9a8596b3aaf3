/*
 * Answers command-check and command-suggestion requests that a document sends through the
 * "command_assist" message, and replies with "command_assist.result" patches. attach creates a
 * per-driver State, and accept validates each request on the client thread. It then parks the
 * request as a Pending entry keyed by view, so a newer request for the same view replaces the
 * older one. A single tick hook drains at most two pending entries per tick. check runs
 * synchronously, while suggest starts a future that finishWaiting polls until it completes or four
 * seconds pass.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;

import dev.oriel.mod.client.DocumentDriver;
import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.platform.ClientPlatform;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ClientSuggestionProvider;
import net.minecraft.network.chat.ComponentUtils;

public final class CommandChannel {
    /**
     * Weak keys let a driver that is never closed still be collected; onClose removes the entry in
     * the normal case.
     */
    private static final Map<DocumentDriver, State> STATES = new WeakHashMap<>();
    /**
     * Four seconds in nanoseconds, compared against System.nanoTime differences in finishWaiting.
     */
    private static final long SUGGEST_TIMEOUT_NS = 4_000_000_000L;
    /**
     * Guards the one-time registration of the shared tick hook, since attach runs once per driver.
     */
    private static boolean initialized;
    /**
     * Cached local provider, rebuilt when the connection object changes and dropped by tick while
     * disconnected.
     */
    private static LocalSuggestions local;

    /**
     * Per-driver bookkeeping: views holds requests not yet run and waiting holds suggestion
     * futures in flight, both keyed by view name in insertion order, while second and requests
     * form the rate window.
     */
    private static final class State {
        Object document;
        long second;
        int requests;
        final LinkedHashMap<String, Pending> views = new LinkedHashMap<>();
        final LinkedHashMap<String, Waiting> waiting = new LinkedHashMap<>();
    }

    /**
     * level records the client level at accept time, so tick can refuse a request that outlived a
     * world change.
     */
    private record Pending(
            String id, String op, String text, int cursor, boolean server, Object level) {
    }

    /**
     * skipped is a one-element array so the flag captured from the local provider travels with the
     * future; started is the nanoTime used for the timeout.
     */
    private record Waiting(
            String id,
            CompletableFuture<List<CommandAssistLogic.Hint>> future,
            boolean server,
            boolean[] skipped,
            long started) {
    }

    /**
     * Completion source with the same permissions as the connection's own provider, except that
     * customSuggestion answers empty and records that an argument needed server-side suggestions;
     * finishWaiting reports that flag as askServer.
     */
    private static final class LocalSuggestions extends ClientSuggestionProvider {
        final ClientPacketListener connection;
        boolean skipped;

        LocalSuggestions(ClientPacketListener connection, Minecraft minecraft) {
            super(
                    connection,
                    minecraft,
                    connection.getSuggestionsProvider().permissions());
            this.connection = connection;
        }

        @Override
        public CompletableFuture<Suggestions> customSuggestion(
                CommandContext<?> context) {
            skipped = true;
            return Suggestions.empty();
        }
    }

    private CommandChannel() {
    }

    /**
     * Server sessions are ignored and a second attach for the same driver is a no-op, so handlers
     * are registered once per driver.
     */
    public static void attach(DocumentDriver driver) {
        if (driver.serverSession() || STATES.containsKey(driver)) {
            return;
        }
        STATES.put(driver, new State());
        driver.onMessage("command_assist", value -> accept(driver, value));
        driver.onClose(() -> STATES.remove(driver));
        if (!initialized) {
            initialized = true;
            ClientPlatform.get().onTick(mc -> tick());
        }
    }

    private static void accept(DocumentDriver driver, JsonElement value) {
        Minecraft mc = Minecraft.getInstance();
        // Messages may arrive off the client thread; re-posting keeps every State change on that
        // one thread.
        if (!mc.isSameThread()) {
            mc.execute(() -> accept(driver, value));
            return;
        }
        State state = STATES.get(driver);
        // The state can be gone if the driver closed between the message and this run.
        if (state == null || driver.serverSession()) {
            return;
        }
        // A new document invalidates all queued and in-flight work and resets the rate counter.
        if (state.document != driver.document()) {
            state.document = driver.document();
            state.views.clear();
            state.waiting.clear();
            state.requests = 0;
        }
        // Defaults for the catch block when parsing fails before these fields are read; an unknown
        // op is reported as check.
        String id = "";
        String operation = "check";
        try {
            // Oversized payloads are rejected by their serialized length before any field is read.
            if (value == null || !value.isJsonObject() || value.toString().length() > 72_000) {
                throw new IllegalArgumentException("BAD_REQUEST");
            }
            JsonObject request = value.getAsJsonObject();
            id = text(request, "requestId", null, 128);
            String view = text(request, "view", "command", 128);
            operation = text(request, "op", "check", 16);
            if (id == null
                    || id.isEmpty()
                    || view.isEmpty()
                    || (!operation.equals("check") && !operation.equals("suggest"))) {
                throw new IllegalArgumentException("BAD_REQUEST");
            }
            // At most eight distinct views may be queued; a view already present is only replaced,
            // so it never hits this limit.
            if (!state.views.containsKey(view) && state.views.size() >= 8) {
                error(
                        driver, id, operation, "BUSY",
                        EditorI18n.tr("cadeditor.message.commandchannel.too_many_views"));
                return;
            }
            // The window is the whole-second value of nanoTime: readings of 5.2 s and 5.9 s share
            // second 5, while 6.0 s starts a new window and resets the count.
            long second = System.nanoTime() / 1_000_000_000L;
            if (state.second != second) {
                state.second = second;
                state.requests = 0;
            }
            // Old entries are dropped before the cancel check, so a cancel request just clears the
            // view and its abandoned future is no longer polled.
            state.views.remove(view);
            state.waiting.remove(view);
            if (request.has("cancel")
                    && request.get("cancel").isJsonPrimitive()
                    && request.get("cancel").getAsBoolean()) {
                return;
            }
            // Cancels return earlier and are not counted; the 21st non-cancel request in one
            // window is refused.
            if (++state.requests > 20) {
                error(
                        driver, id, operation, "BUSY",
                        EditorI18n.tr("cadeditor.message.commandchannel.rate_limited"));
                return;
            }
            String text = text(request, "text", "", 32_768);
            // The cursor defaults to the end of the text and is clamped into 0..length, so a
            // cursor of 99 on "give" becomes 4.
            int cursor = text.length();
            if (request.has("cursor")) {
                if (!request.get("cursor").isJsonPrimitive()
                        || !request.getAsJsonPrimitive("cursor").isNumber())
                    throw new IllegalArgumentException("BAD_REQUEST");
                cursor = Math.max(0, Math.min(text.length(), request.get("cursor").getAsInt()));
            }
            boolean server = request.has("server")
                    && request.get("server").isJsonPrimitive()
                    && request.get("server").getAsBoolean();
            state.views.put(view, new Pending(id, operation, text, cursor, server, mc.level));
        } catch (RuntimeException invalid) {
            error(
                    driver, id, operation.equals("suggest") ? "suggest" : "check", "BAD_REQUEST",
                    EditorI18n.tr("cadeditor.message.commandchannel.bad_request"));
        }
    }

    /**
     * Returns the fallback when the field is absent or JSON null; a present value that is not a
     * string, or is longer than max, throws so accept answers BAD_REQUEST.
     */
    private static String text(JsonObject request, String name, String fallback, int max) {
        if (!request.has(name) || request.get(name).isJsonNull()) {
            return fallback;
        }
        JsonElement element = request.get(name);
        if (!element.isJsonPrimitive()
                || !element.getAsJsonPrimitive().isString()
                || element.getAsString().length() > max) {
            throw new IllegalArgumentException("BAD_REQUEST");
        }
        return element.getAsString();
    }

    /**
     * One provider is shared by all drivers and reused until the packet listener object changes.
     */
    private static LocalSuggestions local(Minecraft mc, ClientPacketListener connection) {
        if (local == null || local.connection != connection) {
            local = new LocalSuggestions(connection, mc);
        }
        return local;
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Forget the cached provider while disconnected so it is not held past its connection.
        if (mc.getConnection() == null) {
            local = null;
        }
        int handled = 0;
        // Iterates a copy so STATES can change during the loop; the identity check skips entries
        // that are no longer current.
        for (Map.Entry<DocumentDriver, State> entry : List.copyOf(STATES.entrySet())) {
            DocumentDriver driver = entry.getKey();
            State state = entry.getValue();
            if (STATES.get(driver) != state) {
                continue;
            }
            // Same reset as in accept; queued work for the old document is dropped unanswered.
            if (state.document != driver.document()) {
                state.views.clear();
                state.waiting.clear();
                state.document = driver.document();
                state.requests = 0;
                continue;
            }
            // Futures are polled for every driver reached this tick, even when it has no new
            // request pending.
            finishWaiting(driver, state);
            for (Map.Entry<String, Pending> view : new ArrayList<>(state.views.entrySet())) {
                Pending pending = view.getValue();
                if (pending == null) {
                    continue;
                }
                // The budget of two is shared across all drivers; reaching it ends the tick, so
                // later drivers' pending requests and waiting futures wait for the next tick.
                if (handled >= 2) {
                    return;
                }
                handled++;
                state.views.remove(view.getKey());
                ClientPacketListener connection = mc.getConnection();
                // With no connection, or a level other than the one the request was made in, the
                // request is answered unchecked with reason offline instead of run.
                if (connection == null || mc.level == null || mc.level != pending.level()) {
                    unchecked(driver, pending, "offline");
                    continue;
                }
                try {
                    if (pending.op().equals("check")) {
                        check(driver, mc, connection, pending);
                    } else {
                        suggest(driver, state, view.getKey(), mc, connection, pending);
                    }
                } catch (RuntimeException | StackOverflowError failure) {
                    unchecked(driver, pending, "failed");
                }
            }
        }
    }

    /**
     * Validates the whole text against the client's command tree through the shared local
     * provider; status is the result enum name in lower case, and reason and root are sent only
     * when present.
     */
    private static void check(
            DocumentDriver driver, Minecraft mc, ClientPacketListener connection, Pending pending) {
        CommandAssistLogic.Check result = CommandAssistLogic.check(
                connection.getCommands(),
                local(mc, connection),
                pending.text(),
                error -> ComponentUtils.fromMessage(error.getRawMessage()).getString(),
                EditorI18n.tr("cadeditor.message.commandchannel.incomplete"));
        JsonObject out = base(pending.id(), "check");
        out.addProperty("ok", true);
        out.addProperty("status", result.status().name().toLowerCase(Locale.ROOT));
        out.addProperty("message", result.message());
        out.addProperty("start", result.start());
        if (result.reason() != null) {
            out.addProperty("reason", result.reason());
        }
        if (result.root() != null) {
            out.addProperty("root", result.root());
        }
        driver.patchJson("command_assist.result", out.toString());
    }

    private static void suggest(
            DocumentDriver driver,
            State state,
            String view,
            Minecraft mc,
            ClientPacketListener connection,
            Pending pending) {
        // accept allows up to 32,768 characters, so a text of exactly that length reaches here and
        // is answered too_long.
        if (pending.text().length() > 32_767) {
            unchecked(driver, pending, "too_long");
            return;
        }
        boolean[] skipped = {false};
        CompletableFuture<List<CommandAssistLogic.Hint>> future;
        // Server mode asks the connection's own provider; otherwise the local provider answers
        // without asking the server.
        if (pending.server()) {
            future = CommandAssistLogic.suggest(
                    connection.getCommands(),
                    connection.getSuggestionsProvider(),
                    pending.text(),
                    pending.cursor(),
                    message -> ComponentUtils.fromMessage(message).getString());
        } else {
            LocalSuggestions source = local(mc, connection);
            // Reset before the call and read right after it, so skipped reflects only what this
            // run set synchronously.
            source.skipped = false;
            future = CommandAssistLogic.suggest(
                    connection.getCommands(),
                    source,
                    pending.text(),
                    pending.cursor(),
                    message -> ComponentUtils.fromMessage(message).getString());
            skipped[0] = source.skipped;
        }
        state.waiting.put(
                view,
                new Waiting(
                        pending.id(),
                        future,
                        pending.server(),
                        skipped,
                        System.nanoTime()));
        // Polling at once lets a future that is already complete reply in the same tick.
        finishWaiting(driver, state);
    }

    /**
     * Replies for each future that has finished or passed the timeout and removes it from waiting;
     * the rest stay for a later tick.
     */
    private static void finishWaiting(DocumentDriver driver, State state) {
        for (Map.Entry<String, Waiting> entry : new ArrayList<>(state.waiting.entrySet())) {
            Waiting waiting = entry.getValue();
            boolean late = System.nanoTime() - waiting.started() > SUGGEST_TIMEOUT_NS;
            if (!waiting.future().isDone() && !late) {
                continue;
            }
            state.waiting.remove(entry.getKey());
            JsonObject out = base(waiting.id(), "suggest");
            List<CommandAssistLogic.Hint> hints;
                try {
                    // A done, non-exceptional future yields its list even if it also ran late; an
                    // unfinished or failed one yields null.
                    hints = waiting.future().isDone()
                        && !waiting.future().isCompletedExceptionally()
                                ? waiting.future().getNow(List.of())
                                : null;
            } catch (RuntimeException failed) {
                hints = null;
            }
            if (hints == null) {
                // For a future still running this marks it cancelled; the error code is TIMEOUT
                // only when the wait ran late, otherwise FAILED.
                waiting.future().cancel(false);
                out.addProperty("ok", false);
                out.addProperty("error", late ? "TIMEOUT" : "FAILED");
                out.addProperty("reason", EditorI18n.tr("cadeditor.message.commandchannel.suggest_failed"));
            } else {
                out.addProperty("ok", true);
                JsonArray rows = new JsonArray();
                for (CommandAssistLogic.Hint hint : hints) {
                    JsonObject row = new JsonObject();
                    row.addProperty("text", hint.text());
                    row.addProperty("from", hint.from());
                    row.addProperty("to", hint.to());
                    // Tooltips are cut to 256 characters, and empty ones are left out.
                    if (hint.tooltip() != null && !hint.tooltip().isEmpty()) {
                        row.addProperty(
                                "tooltip",
                                hint.tooltip().substring(
                                        0,
                                        Math.min(256, hint.tooltip().length())));
                    }
                    rows.add(row);
                }
                out.add("suggestions", rows);
                out.addProperty("server", waiting.server());
                out.addProperty("askServer", waiting.skipped()[0]);
            }
            driver.patchJson("command_assist.result", out.toString());
        }
    }

    /**
     * Reports a request that was not evaluated as a successful reply with status unchecked and
     * start -1; suggest replies also get an empty list so they keep the same shape.
     */
    private static void unchecked(DocumentDriver driver, Pending pending, String reason) {
        JsonObject out = base(pending.id(), pending.op());
        out.addProperty("ok", true);
        out.addProperty("status", "unchecked");
        out.addProperty("reason", reason);
        out.addProperty("start", -1);
        if (pending.op().equals("suggest")) {
            out.add("suggestions", new JsonArray());
        }
        driver.patch("command_assist.result", out);
    }

    /**
     * Common envelope for every reply: protocol version 1, the request id and the op.
     */
    private static JsonObject base(String id, String op) {
        JsonObject out = new JsonObject();
        out.addProperty("version", 1);
        out.addProperty("requestId", id);
        out.addProperty("op", op);
        return out;
    }

    /**
     * Failure reply with ok false; accept sends code BAD_REQUEST or BUSY through here.
     */
    private static void error(
            DocumentDriver driver, String id, String op, String code, String reason) {
        JsonObject out = base(id, op);
        out.addProperty("ok", false);
        out.addProperty("error", code);
        out.addProperty("reason", reason);
        driver.patch("command_assist.result", out);
    }
}
