/*
 * Relays player_extended requests from an OrielScreen page to the server one at a time and reports
 * each result to the page under the page's own request id. All state is static and bound to one
 * owning screen: attach resets it, request validates and queues messages, and tick expires old
 * requests and sends the next one. transmit fills in target defaults and the cached revision, and
 * receive matches the server reply by a generated wire id. Revisions returned by the server are
 * cached per target and view, and later apply actions require them.
 */
package dev.pellano.editor.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.oriel.mod.client.OrielScreen;
import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorPackets;
import dev.pellano.editor.EditorSessions;
import dev.pellano.editor.StackCodec;
import dev.pellano.editor.world.WorldWire;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;

public final class PlayerExtendedClient {
    /**
     * Minimum gap in System.nanoTime units, 0.55 s, between finishing one request and sending the
     * next.
     */
    private static final long INTERVAL = 550_000_000L;
    /**
     * Age limit of 10 s, counted from when a request was queued, for both waiting and in-flight
     * requests.
     */
    private static final long TIMEOUT = 10_000_000_000L;

    private record Queued(JsonObject message, String id, long created) {}

    private static final java.util.ArrayDeque<Queued> queue = new java.util.ArrayDeque<>();
    /**
     * Last revision the server returned, keyed as uuid/offline/view.
     */
    private static final Map<String, String> revisions = new HashMap<>();
    private static OrielScreen owner;
    /**
     * Wire id of the single in-flight request; pageId and pendingKey describe the same request.
     */
    private static String pending;
    private static String pageId;
    private static String pendingKey;
    private static long deadline;
    private static long nextSend;

    private PlayerExtendedClient() {
    }

    public static void attach(OrielScreen screen) {
        clear();
        owner = screen;
        // Messages go through Minecraft's task scheduler rather than being handled in the driver
        // callback. Close clears state only if this screen is still the owner, so a newer attach
        // is not wiped.
        screen.driver().onMessage("player_extended", value -> Minecraft.getInstance().schedule(() -> request(screen, value)));
        screen.driver().onClose(() -> { if (owner == screen) clear(); });
    }

    public static void clear() {
        owner = null;
        revisions.clear();
        queue.clear();
        pending = null;
        pageId = null;
        pendingKey = null;
        nextSend = 0L;
    }

    static boolean busy() {
        return pending != null || !queue.isEmpty();
    }

    static void resetViews() {
        revisions.clear();
    }

    public static void tick() {
        long now = System.nanoTime();
        // An in-flight request past its deadline is reported under its page id and frees the slot,
        // with the usual gap before the next send.
        if (pending != null && now > deadline) {
            String id = pageId;
            pending = null;
            nextSend = now + INTERVAL;
            reject(id, "request_timeout", EditorI18n.tr("cadeditor.message.playerextendedclient.ff4cc2999f"));
        }
        while (!queue.isEmpty() && now - queue.peek().created >= TIMEOUT) reject(queue.remove().id, "request_timeout", EditorI18n.tr("cadeditor.message.playerextendedclient.2a1bca2d17"));
        if (owner == null || pending != null || now < nextSend || queue.isEmpty()) return;
        transmit(queue.remove());
    }

    private static void request(OrielScreen screen, JsonElement raw) {
        // Messages from a screen that no longer owns the client are dropped without a reply.
        if (owner != screen) return;
        String id = "";
        try {
            // Copied because transmit later adds and overwrites fields on the message.
            JsonObject r = raw.getAsJsonObject().deepCopy();
            // If reading requestId throws, id stays empty and the rejection carries an empty id.
            id = StackCodec.string(r, "requestId");
            if (WorldEditorClient.switching()) throw new EditorSessions.Failure("request_pending", EditorI18n.tr("cadeditor.message.playerextendedclient.c4bc8e7fa8"));
            if (id.isEmpty() || id.length() > 80) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.editormod.10c33b396f"));
            // At most four requests may wait, and an id may not repeat one that is queued or in
            // flight.
            if (queue.size() >= 4) throw new EditorSessions.Failure("rate_limited", EditorI18n.tr("cadeditor.message.playerextendedclient.a676acc8b8"));
            if (id.equals(pageId) && pending != null) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.playerextendedclient.68d76f578c"));
            for (Queued q : queue) if (q.id.equals(id)) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.playerextendedclient.68d76f578c"));
            queue.add(new Queued(r, id, System.nanoTime()));
        } catch (RuntimeException e) {
            reject(id, e instanceof EditorSessions.Failure f ? f.code : "invalid_request", e.getMessage());
        }
    }

    private static void transmit(Queued queued) {
        boolean reserved = false;
        try {
            JsonObject r = queued.message;
            if (!ServerLink.connected()) throw new EditorSessions.Failure("UNAVAILABLE", EditorI18n.tr("cadeditor.message.playerextendedclient.bdd4f57a44"));
            String action = StackCodec.string(r, "action");
            String view = r.has("view") ? StackCodec.string(r, "view") : "";
            if (!r.has("target")) r.add("target", new JsonObject());
            JsonObject target = StackCodec.object(r, "target");
            // A missing uuid defaults to the local player. Round-tripping through UUID.fromString
            // puts it in canonical form and throws on malformed text, which becomes
            // invalid_request.
            if (!target.has("uuid")) target.addProperty("uuid", Minecraft.getInstance().player.getStringUUID());
            target.addProperty("uuid", UUID.fromString(StackCodec.string(target, "uuid")).toString());
            if (!target.has("offline")) target.addProperty("offline", false);
            // The key ties cached revisions to target and view; for example, offline false and
            // view inventory give <uuid>/false/inventory.
            String key = target.get("uuid").getAsString() + "/" + target.get("offline").getAsBoolean() + "/" + view;
            // apply needs a revision seen earlier for this same key, and any revision the page
            // supplies must equal it before the cached one is sent.
            if (action.equals("apply")) {
                String revision = revisions.get(key);
                if (revision == null) throw new EditorSessions.Failure("session_lost", EditorI18n.tr("cadeditor.message.playerextendedclient.76943a2614"));
                if (r.has("revision") && !revision.equals(StackCodec.string(r, "revision"))) throw new EditorSessions.Failure("target_changed", EditorI18n.tr("cadeditor.message.playerextendedclient.b7be9359a1"));
                r.addProperty("revision", revision);
            }
            // A fresh wire id replaces the page's id so the reply can be matched to this exact
            // send; receive restores the page id.
            String wireId = "player-extended-" + java.util.UUID.randomUUID();
            r.addProperty("op", "player_extended");
            r.addProperty("requestId", wireId);
            String payload = WorldWire.encode(r);
            // The request is marked in flight before sending, and its deadline counts from
            // queueing, not from sending.
            pending = wireId; pageId = queued.id; pendingKey = key; reserved = true; deadline = queued.created + TIMEOUT;
            dev.pellano.editor.platform.ClientPlatform.get().send(new EditorPackets.Request(payload));
        } catch (RuntimeException e) {
            // If the send itself throws after reserving, the page is told the request timed out
            // and the slot is freed. Failures before that keep their own code.
            if (reserved) pending = null;
            nextSend = System.nanoTime() + INTERVAL;
            reject(queued.id, reserved ? "request_timeout" : e instanceof EditorSessions.Failure f ? f.code : "invalid_request", reserved ? EditorI18n.tr("cadeditor.message.playerextendedclient.393afae83a") : e.getMessage());
        }
    }

    private static void reject(String id, String code, String reason) {
        JsonObject result = new JsonObject(); result.addProperty("status", "rejected"); result.addProperty("requestId", id); result.addProperty("code", code); result.addProperty("reason", reason);
        if (owner != null) owner.driver().patch("player_extended_result", result);
    }

    public static boolean receive(JsonObject result) {
        // Results whose requestId is not the in-flight wire id return false and are left
        // untouched.
        if (pending == null || !pending.equals(result.has("requestId") ? result.get("requestId").getAsString() : "")) return false;
        if (result.has("playerExtended")) {
            JsonElement revision = result.getAsJsonObject("playerExtended").get("revision");
            // A revision in the reply is cached under the key of the request it answers, which
            // enables later apply actions for that target and view.
            if (revision != null && !revision.isJsonNull()) revisions.put(pendingKey, revision.getAsString());
        }
        JsonObject page = result.deepCopy(); page.addProperty("requestId", pageId); pending = null; nextSend = System.nanoTime() + INTERVAL;
        if (owner != null) owner.driver().patch("player_extended_result", page);
        return true;
    }
}
