/*
 * Opens the history screen and relays its page queries to the server over a packet, then matches
 * the answers back to the page. A "/cade history" command only sets a flag, and the next client
 * tick opens the screen. A page "history" message is checked on the client thread against the
 * current screen and then validated. It is reduced to whitelisted fields and sent under a fresh
 * wire id. The shared pending map links that id to the driver and the page's own request id until
 * receive delivers the answer, tick times it out, the page closes or the client disconnects.
 */
package dev.pellano.editor.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.oriel.engine.dom.Document;
import dev.oriel.mod.client.DocumentDriver;
import dev.oriel.mod.client.OrielScreen;
import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorPackets;
import dev.pellano.editor.EditorWriteLog;
import dev.pellano.editor.platform.ClientPlatform;
import dev.pellano.editor.world.WorldWire;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Opens the history screen and relays its page queries to the server. At most four queries are
 * pending at once, and each is rejected after twelve seconds without an answer.
 */
public final class HistoryClient {
    /**
     * Twelve seconds in nanoseconds, compared against System.nanoTime.
     */
    private static final long TIMEOUT = 12_000_000_000L;
    private static final int MAX_PENDING = 4;
    /**
     * Only these request fields are copied to the wire, and op and requestId are always set by
     * this class.
     */
    private static final Set<String> FIELDS = Set.of("action", "filter", "page", "size", "id", "ids",
            "note", "target", "tags");

    /**
     * The page's own request id is kept so answers can be returned under it rather than under the
     * wire id.
     */
    private record Pending(DocumentDriver driver, String pageId, long deadline) { }
    /**
     * Keyed by wire id. Entries are read and changed from client-thread tasks and hooks.
     */
    private static final Map<String, Pending> pending = new HashMap<>();
    private static boolean queuedOpen;

    private HistoryClient() { }

    public static void initialize() {
        ClientPlatform.get().onCommands(dispatcher -> dispatcher.register(
                (LiteralArgumentBuilder) LiteralArgumentBuilder.literal("cade")
                        .then(LiteralArgumentBuilder.literal("history")
                                .executes(c -> { queuedOpen = true; return 1; }))));
        // The queued open is handled before expiry checks on the same tick.
        ClientPlatform.get().onTick(mc -> {
            if (queuedOpen) {
                queuedOpen = false;
                open();
            }
            tick();
        });
        // On disconnect, pending entries are dropped without sending any rejection to the page.
        ClientPlatform.get().onDisconnect(mc -> pending.clear());
    }

    public static void attach(DocumentDriver driver) {
        driver.onMessage("history", value -> {
            Document document = driver.document();
            Minecraft.getInstance().schedule(() -> {
                // The document is captured when the message arrives. If the page has been replaced
                // by the time the task runs, or the screen no longer shows this driver, the
                // request is dropped without a reply.
                if (document == null || driver.document() != document) return;
                Screen current = Minecraft.getInstance().gui.screen();
                if (current instanceof OrielScreen live && live.driver() == driver) {
                    request(driver, value);
                }
            });
        });
        // Closing a page discards its outstanding queries, so late answers for them are ignored by
        // receive.
        driver.onClose(() -> pending.values().removeIf(p -> p.driver == driver));
    }

    public static void open() {
        Minecraft mc = Minecraft.getInstance();
        // Nothing opens without a player or while another Oriel screen is showing.
        if (mc.player == null || mc.gui.screen() instanceof OrielScreen) return;
        JsonObject data = new JsonObject();
        data.addProperty("mode", "history");
        data.add("world", JsonNull.INSTANCE);
        data.add("stack", JsonNull.INSTANCE);
        data.add("prefs", EditorPrefs.read());
        // The current screen is kept so that closing history returns to it.
        HistoryScreen screen = new HistoryScreen(mc.gui.screen());
        EditorPageHost.attachCommon(screen, data);
        // Persist preference changes made on this screen when it closes.
        screen.driver().onClose(EditorPrefs::flush);
        mc.gui.setScreen(screen);
    }

    private static void request(DocumentDriver driver, JsonElement value) {
        String pageId = "";
        String wireId = null;
        try {
            if (value == null || !value.isJsonObject()) throw new IllegalArgumentException("history request must be an object");
            JsonObject request = value.getAsJsonObject();
            pageId = request.has("requestId") && request.get("requestId").isJsonPrimitive()
                    ? request.get("requestId").getAsString() : "";
            // The page id must be a 1 to 80 character string and is echoed back in every reply,
            // including rejections.
            if (pageId.isEmpty() || pageId.length() > 80) {
                throw new IllegalArgumentException("requestId must be 1-80 characters");
            }
            if (Minecraft.getInstance().getConnection() == null || !ServerLink.connected()) {
                reject(driver, pageId, "UNAVAILABLE", EditorI18n.tr("cadeditor.ui.history.unavailable"));
                return;
            }
            // With four queries outstanding, a fifth is rejected as rate_limited without being
            // sent.
            if (pending.size() >= MAX_PENDING) {
                reject(driver, pageId, "rate_limited", EditorI18n.tr("cadeditor.message.history.ratelimited"));
                return;
            }
            JsonObject wire = new JsonObject();
            for (Map.Entry<String, JsonElement> field : request.entrySet()) {
                if (FIELDS.contains(field.getKey())) wire.add(field.getKey(), field.getValue().deepCopy());
            }
            // A fresh random id means a reused page id can never be matched by an answer meant for
            // an earlier query.
            wireId = "history-" + UUID.randomUUID();
            wire.addProperty("op", "history");
            wire.addProperty("requestId", wireId);
            // Registered before sending so that a send failure removes it again below.
            pending.put(wireId, new Pending(driver, pageId, System.nanoTime() + TIMEOUT));
            ClientPlatform.get().send(new EditorPackets.Request(WorldWire.encode(wire)));
        } catch (RuntimeException error) {
            if (wireId != null) pending.remove(wireId);
            EditorWriteLog.failure("client.history.request", wireId, "", error);
            // The page id may still be empty if parsing failed before it was read, and a missing
            // exception message becomes "null".
            reject(driver, pageId, "invalid_request", String.valueOf(error.getMessage()));
        }
    }

    public static boolean receive(JsonObject result) {
        if (!result.has("op") || !"history".equals(result.get("op").getAsString())) return false;
        // Answers without a requestId look up "", which never matches a "history-" key and are
        // consumed silently.
        String id = result.has("requestId") ? result.get("requestId").getAsString() : "";
        Pending request = pending.remove(id);
        if (request == null) return true; // a late answer after the timeout cannot mutate UI
        // The answer is copied before its requestId is replaced with the page's id, so the
        // server's object is left unchanged.
        JsonObject payload = result.deepCopy();
        payload.addProperty("requestId", request.pageId);
        request.driver.patch("history_result", payload);
        return true;
    }

    private static void tick() {
        if (pending.isEmpty()) return;
        long now = System.nanoTime();
        // An entry sent at time t expires on the first tick after t plus twelve seconds and is
        // rejected with TIMEOUT.
        List<String> expired = pending.entrySet().stream().filter(e -> now > e.getValue().deadline).map(Map.Entry::getKey).toList();
        for (String id : expired) {
            Pending request = pending.remove(id);
            reject(request.driver, request.pageId, "TIMEOUT", EditorI18n.tr("cadeditor.ui.history.timeout"));
        }
    }

    /**
     * Builds the same history_result shape the page receives for answers, with status "rejected"
     * and a code such as TIMEOUT or UNAVAILABLE.
     */
    private static void reject(DocumentDriver driver, String pageId, String code, String reason) {
        JsonObject result = new JsonObject();
        result.addProperty("status", "rejected");
        result.addProperty("op", "history");
        result.addProperty("requestId", pageId);
        result.addProperty("code", code);
        result.addProperty("reason", reason);
        driver.patch("history_result", result);
    }

    private static final class HistoryScreen extends OrielScreen {
        private final Screen previous;
        HistoryScreen(Screen previous) {
            super("cadeditor:ui/index.html", null, -1); this.previous = previous;
        }
        @Override public void onClose() { Minecraft.getInstance().gui.setScreen(previous); }
    }
}
