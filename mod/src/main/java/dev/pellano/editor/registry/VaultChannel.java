/*
 * Serves the client side of "vault" messages from editor document drivers, on the client thread.
 * Each driver has per-document State, which is reset whenever the driver shows a different
 * document. The VaultStore loads once, asynchronously, on the first attach. Requests are
 * rate-limited and then answered right away, except list requests, which are queued and answered
 * one per tick once the store is warm. Gives take one of three paths: a creative slot packet, a
 * server request kept in GIVES until receive() or a timeout, or an inventory command whose
 * HotbarCommandSession is polled in tick().
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.oriel.mod.client.DocumentDriver;
import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorPackets;
import dev.pellano.editor.EditorSessions;
import dev.pellano.editor.EditorWire;
import dev.pellano.editor.StackCodec;
import dev.pellano.editor.client.ClientInventoryCommands;
import dev.pellano.editor.client.EditorToast;
import dev.pellano.editor.client.HotbarCommandCodec;
import dev.pellano.editor.client.HotbarCommandSession;
import dev.pellano.editor.client.ServerLink;
import dev.pellano.editor.client.WorldEditorClient;
import dev.pellano.editor.platform.ClientPlatform;
import dev.pellano.editor.platform.Platform;
import dev.pellano.editor.registry.search.Pinyin;
import dev.pellano.editor.vault.InventoryWrites;
import dev.pellano.editor.vault.PlayerPresetPage;
import dev.pellano.editor.vault.VaultPaths;
import dev.pellano.editor.vault.VaultStacks;
import dev.pellano.editor.vault.VaultStore;
import dev.pellano.editor.vault.VaultTemplates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Holds only static state and touches Minecraft client objects, so its methods expect the client
 * thread; accept reposts itself there when called from another thread.
 */
public final class VaultChannel {
    /**
     * Weak keys let a dropped driver vanish even if onClose never fires; membership here is also
     * what live() and the give replies check.
     */
    private static final Map<DocumentDriver, State> STATES = new WeakHashMap<>();
    /**
     * Guards the one-time store creation and hook registration in attach.
     */
    private static boolean initialized;
    /**
     * Stays null until the first attach, and may complete exceptionally with a
     * CompletionException; callers check isDone before join so the client thread does not block.
     */
    private static CompletableFuture<VaultStore> store;
    /**
     * Identity keys for the cached validator; a new level or Language instance forces a rebuild in
     * validator().
     */
    private static Object validatorWorld;
    private static Object validatorLanguage;
    private static VaultStore.Validator activeValidator;
    /**
     * Remembers which player the reservations belong to, so a new player object clears them.
     */
    private static Object reservationPlayer;
    /**
     * Holds inventory indices written by a creative give; refreshReservations drops an index once
     * that slot is seen non-empty.
     */
    private static final Set<Integer> reservedSlots = new HashSet<>();
    /**
     * Tracks one outstanding give. The driver and document decide whether a reply can still be
     * patched. The connection detects disconnects, pageId is the page's requestId echoed in
     * replies, and entryId is used for duplicate checks. The deadline is a System.nanoTime value,
     * or Long.MAX_VALUE for entries with no timer.
     */
    private record PendingGive(
        DocumentDriver driver,
        Object document,
        Object connection,
        String pageId,
        String entryId,
        long deadline
    ) {}
    /**
     * Keyed by a generated network id, not the page's requestId; both give paths refuse new gives
     * once it holds 8 entries.
     */
    private static final Map<String, PendingGive> GIVES = new HashMap<>();
    /**
     * Command-path sessions, keyed by the same network id as their GIVES entry.
     */
    private static final Map<String, HotbarCommandSession> COMMAND_GIVES = new HashMap<>();

    /**
     * Per-driver bookkeeping, cleared by reset() when the driver's document changes.
     */
    private static final class State {
        Object document;
        /**
         * The nanoTime second bucket that requests counts within; the limit is 20 per bucket.
         */
        long second;
        int requests;
        /**
         * Maps a view name to a queued list request, or to null when the view is registered but
         * has nothing waiting; there are at most 8 views.
         */
        final LinkedHashMap<String, JsonObject> lists = new LinkedHashMap<>();
        /**
         * The token, buffer and expiry of the single chunked upload in progress; the upload is
         * dropped once the current time passes uploadUntil.
         */
        String uploadToken;
        StringBuilder upload;
        long uploadUntil;
        /**
         * Give results keyed by the page's requestId, so a repeated request replays the stored
         * result instead of granting again; limited to 4096 entries.
         */
        final LinkedHashMap<String, JsonObject> giveReplies = new LinkedHashMap<>();
    }

    private VaultChannel() {
    }

    /** Opens a player preset page once the vault store has finished loading. */
    public static PlayerPresetPage openPlayerPreset(String id) {
        var level = Minecraft.getInstance().level;
        if (level == null) {
            throw new VaultStore.Failure("UNAVAILABLE", EditorI18n.tr("cadeditor.message.vaultchannel.1e6858f7a7"));
        } else if (store == null || !store.isDone()) {
            throw new VaultStore.Failure("NOT_READY", EditorI18n.tr("cadeditor.message.vaultchannel.77bbfeebd6"));
        } else {
            // The isDone check above means join returns at once here, though a store that failed
            // to load makes join throw.
            return new PlayerPresetPage(store.join(), validator(), level, id);
        }
    }

    /**
     * Server-session drivers and drivers already attached are ignored, so registering the handlers
     * twice cannot happen.
     */
    public static void attach(DocumentDriver driver) {
        if (driver.serverSession() || STATES.containsKey(driver)) return;
        STATES.put(driver, new State());
        WorldEditorClient.attachNavigation(driver);
        driver.onMessage("vault", value -> accept(driver, value));
        // On close the state is dropped and the store is flushed; flushNow may block for up to 5
        // seconds.
        driver.onClose(() -> {
            STATES.remove(driver);
            VaultHostOps.close(driver);
            flushNow();
        });
        if (!initialized) {
            initialized = true;
            // Loads on the common pool: it builds the store, migrates the older config-dir
            // vault.json, then flushes. A failed flush is only logged, and the store is still
            // returned.
            store = CompletableFuture.supplyAsync(() -> {
                try {
                    var ready = new VaultStore(
                        VaultPaths.file(), SharedConstants.getCurrentVersion().dataVersion().version(),
                        Platform.get().modVersion("cadeditor"), new Pinyin(VaultChannel.class.getResourceAsStream("/assets/cadeditor/ui/js/pinyin-data.js")),
                        System::currentTimeMillis);
                    ready.migrateFrom(Platform.get().configDir().resolve("cadeditor/vault.json"));
                    if (!ready.flushNow()) {
                        System.getLogger(VaultChannel.class.getName()).log(System.Logger.Level.WARNING, EditorI18n.tr("cadeditor.message.vaultchannel.2cdf9a0e53"));
                    }
                    return ready;
                } catch (Exception failure) {
                    // Wrapping makes the future complete exceptionally, which accept reports as
                    // STORAGE_FAILED.
                    throw new CompletionException(failure);
                }
            });
            ClientPlatform.get().onTick(minecraft -> tick());
            ClientPlatform.get().onDisconnect(_client -> flushNow());
            ClientPlatform.get().onStopping(_client -> {
                try {
                    // Waits up to 5000 ms for the store to finish loading before closing it; a
                    // failure is logged so shutdown continues.
                    VaultStore.awaitReady(store, 5000L).close();
                } catch (RuntimeException failure) {
                    System.getLogger(VaultChannel.class.getName()).log(System.Logger.Level.WARNING,
                        EditorI18n.tr("cadeditor.message.vaultchannel.90763b9225", failure));
                }
            });
        }
    }

    /**
     * Compares documents by identity. When the driver now shows a different document, host ops for
     * the driver are closed and queued lists, the rate counter, the upload and remembered give
     * replies are all discarded.
     */
    private static void reset(DocumentDriver d, State s) {
        if (s.document == d.document()) return;
        VaultHostOps.close(d);
        s.document = d.document();
        s.lists.clear();
        s.requests = 0;
        s.upload = null;
        s.uploadToken = null;
        s.giveReplies.clear();
    }

    static boolean live(DocumentDriver driver) {
        return STATES.containsKey(driver) && !driver.serverSession();
    }

    /**
     * Checks run in a fixed order: size and depth, required ids, list registration, rate limit,
     * and store readiness. Only then is the request queued as a list or answered through reply.
     */
    private static void accept(DocumentDriver driver, JsonElement message) {
        Minecraft mc = Minecraft.getInstance();
        // The element is copied before being queued, so the deferred call does not share the
        // caller's mutable object.
        if (!mc.isSameThread()) { var detached = message == null ? null : message.deepCopy(); mc.execute(() -> accept(driver, detached)); return; }
        var s = STATES.get(driver); if (s == null || driver.serverSession()) return; reset(driver, s); String id = "", op = "";
        try {
            // The limit applies to the serialized form: a request whose JSON text exceeds 8192
            // characters is rejected before its fields are read.
            if (message == null || !message.isJsonObject() || message.toString().length() > 8192) throw new VaultStore.Failure("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultchannel.e6ce84f295"));
            VaultStore.checkDepth(message);
            var r = message.getAsJsonObject(); id = VaultStore.text(r, "requestId", "", 128); op = VaultStore.text(r, "op", "", 32); var view = VaultStore.text(r, "view", "vault", 128);
            if (id.isEmpty() || view.isEmpty()) throw new VaultStore.Failure("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultchannel.00d6e92761"));
            // A view is registered before the rate and readiness checks, so it stays counted even
            // if those checks then reject the request; a ninth distinct view fails with BUSY.
            if (op.equals("list")) {
                if (!s.lists.containsKey(view) && s.lists.size() >= 8) {
                    throw new VaultStore.Failure("BUSY", EditorI18n.tr("cadeditor.message.vaultchannel.784414df8b"));
                }
                s.lists.put(view, null);
            }
            // Counts requests per whole nanoTime second. For example, 20 requests in one bucket
            // pass, the 21st fails with BUSY, and the counter restarts when the bucket changes.
            long second = System.nanoTime() / 1_000_000_000L;
            if (second != s.second) { s.second = second; s.requests = 0; }
            if (++s.requests > 20) throw new VaultStore.Failure("BUSY", EditorI18n.tr("cadeditor.message.vaultchannel.a86b6f0d78"));
            if (store == null || !store.isDone()) throw new VaultStore.Failure("NOT_READY", EditorI18n.tr("cadeditor.message.vaultchannel.90e81d129d"));
            if (store.isCompletedExceptionally()) throw new VaultStore.Failure("STORAGE_FAILED", EditorI18n.tr("cadeditor.message.vaultchannel.2fa4652c2b"));
            // Lists are not answered here; a copy waits in lists until tick finds the store warm.
            if (op.equals("list")) { s.lists.put(view, r.deepCopy()); return; }
            reply(driver, r, s);
        } catch (RuntimeException e) { error(driver, id, op, e); }
    }

    /**
     * Rebuilds the validator only when the level or language instance changed. Rebuilding also
     * invalidates the store's rows so they are checked again against the new context. The lambda
     * captures the level from build time and fails with UNAVAILABLE when that level was null.
     */
    private static VaultStore.Validator validator() {
        var mc = Minecraft.getInstance(); var language = Language.getInstance();
        if (activeValidator == null || validatorWorld != mc.level || validatorLanguage != language) {
            if (store != null && store.isDone() && !store.isCompletedExceptionally()) store.join().invalidateRows();
            validatorWorld = mc.level; validatorLanguage = language; var level = mc.level;
            activeValidator = stack -> { if (level == null) throw new VaultStore.Failure("UNAVAILABLE", EditorI18n.tr("cadeditor.message.vaultchannel.2c0c46dd7e")); return VaultStacks.validate(stack, level.registryAccess()); };
        }
        return activeValidator;
    }

    /**
     * Returns true when the store was never started. Otherwise it waits up to 5 seconds for
     * loading and reports the store's own flush result, or false after logging a failure.
     */
    public static boolean flushNow() {
        if (store == null) return true;
        try {
            return VaultStore.awaitReady(store, 5000L).flushNow();
        } catch (RuntimeException failure) {
            System.getLogger(VaultChannel.class.getName()).log(System.Logger.Level.WARNING,
                EditorI18n.tr("cadeditor.message.vaultchannel.0a361b29f1", failure));
            return false;
        }
    }

    /**
     * Each tick passes the store to host ops only if it loaded normally, refreshes the validator
     * and reservations, settles pending gives, then handles uploads and at most one queued list.
     */
    private static void tick() {
        VaultHostOps.tick(store != null && store.isDone() && !store.isCompletedExceptionally() ? store.join() : null);
        validator();
        refreshReservations();
        // Iterates a copy because entries are removed or replaced during the loop.
        for (var entry : new ArrayList<>(GIVES.entrySet())) {
            var pending = entry.getValue();
            var mc = Minecraft.getInstance();
            var command = COMMAND_GIVES.get(entry.getKey());
            if (command != null) {
                // A command give whose driver is gone or whose document changed is observed with
                // null context.
                boolean live = STATES.containsKey(pending.driver) && pending.driver.document() == pending.document;
                var observation = live
                    ? ClientInventoryCommands.context(mc, command.index())
                    : null;
                var outcome = command.observe(observation, pending.pageId, System.nanoTime());
                // Any outcome other than WAITING ends the session.
                if (outcome == HotbarCommandSession.Outcome.WAITING) continue;
                COMMAND_GIVES.remove(entry.getKey());
                boolean saved = outcome == HotbarCommandSession.Outcome.SAVED;
                // A give that was not saved stays in GIVES with no deadline, which keeps blocking
                // duplicates for that page or entry until the connection changes.
                if (saved) GIVES.remove(entry.getKey());
                else GIVES.put(
                    entry.getKey(),
                    new PendingGive(
                        pending.driver, pending.document, pending.connection, pending.pageId,
                        pending.entryId, Long.MAX_VALUE));
                var result = new JsonObject();
                result.addProperty("path", "command");
                result.addProperty("confirmed", saved);
                result.addProperty("status", saved ? "saved" : "unknown");
                result.addProperty("inventoryIndex", command.index());
                giveReply(
                    pending, saved, saved ? "ok" : "request_timeout",
                    saved ? EditorI18n.tr("cadeditor.message.vaultchannel.47308ec79e", command.index() + 1)
                        : EditorI18n.tr("cadeditor.message.vaultchannel.05afecb6c0"), result);
                continue;
            }
            // A server give on the same connection that is still inside its 10-second deadline
            // keeps waiting.
            if (mc.getConnection() == pending.connection && System.nanoTime() <= pending.deadline) continue;
            // Entries that have already been answered stay until the connection changes and are
            // then dropped without a second reply.
            if (pending.deadline == Long.MAX_VALUE) {
                GIVES.remove(entry.getKey()); continue;
            }
            // After a disconnect the entry is dropped and reported as not_connected. On a timeout
            // it is kept with no deadline, so a late receive() still matches it, and reported as
            // request_timeout.
            if (mc.getConnection() != pending.connection) GIVES.remove(entry.getKey());
            else GIVES.put(entry.getKey(), new PendingGive(pending.driver, pending.document,
                pending.connection, pending.pageId, pending.entryId, Long.MAX_VALUE));
            giveReply(pending, false,
                mc.getConnection() != pending.connection ? "not_connected" : "request_timeout",
                mc.getConnection() != pending.connection
                    ? EditorI18n.tr("cadeditor.message.vaultchannel.2c8a931b1a")
                    : EditorI18n.tr("cadeditor.message.vaultchannel.3ede1ebc73"), null);
        }
        for (var entry : List.copyOf(STATES.entrySet())) {
            var d = entry.getKey(); var s = entry.getValue(); reset(d, s);
            // Uploads idle past uploadUntil are discarded here even if no request arrives.
            if (s.upload != null && System.currentTimeMillis() >= s.uploadUntil) { s.upload = null; s.uploadToken = null; }
            for (var view : new ArrayList<>(s.lists.entrySet())) {
                var r = view.getValue(); if (r == null) continue;
                try {
                    // Lists are queued only after accept saw the store loaded normally, so join
                    // does not block. When warm returns false the request stays queued and the
                    // whole tick ends, to be retried next tick.
                    if (!store.join().warm(validator(), 8)) return;
                    s.lists.put(view.getKey(), null); reply(d, r, s);
                } catch (RuntimeException e) {
                    s.lists.put(view.getKey(), null);
                    error(d, VaultStore.text(r, "requestId", "", 128), "list", e);
                }
                // Returns after the first queued list in any state, so at most one list is
                // answered per tick across all drivers.
                return;
            }
        }
    }

    /**
     * Sends ops to host ops, upload, give, or the store's execute, then adds giveCapability and
     * patches vault.result. A null result from host ops or give means the reply is sent later or
     * not at all.
     */
    private static void reply(DocumentDriver driver, JsonObject r, State s) {
        JsonObject result; var op = VaultStore.text(r, "op", "", 32);
        if (VaultHostOps.handles(op)) {
            result = VaultHostOps.reply(driver, r, store.join());
            if (result == null) return;
        }
        else if (op.equals("upload")) {
            long now = System.currentTimeMillis(); var token = VaultStore.text(r, "token", "", 36);
            var chunk = VaultStore.text(r, "text", "", 6000);
            // An empty token starts a new upload and replaces any current one; any other token
            // must match the current upload and must not have expired.
            if (token.isEmpty()) { s.upload = new StringBuilder(); s.uploadToken = UUID.randomUUID().toString(); }
            else if (!token.equals(s.uploadToken) || s.upload == null || now >= s.uploadUntil) throw new VaultStore.Failure("UPLOAD_EXPIRED", EditorI18n.tr("cadeditor.message.vaultchannel.932f6e603e"));
            // The limit counts characters: if the buffer plus this chunk would exceed
            // MAX_FILE_BYTES, the whole upload is discarded.
            if (s.upload.length() + chunk.length() > VaultStore.MAX_FILE_BYTES) { s.upload = null; s.uploadToken = null; throw new VaultStore.Failure("FILE_LIMIT", EditorI18n.tr("cadeditor.message.vaultchannel.10abeeda52")); }
            // Each accepted chunk pushes the expiry to 30 seconds from now. For example, chunks at
            // t=0 and t=20000 ms leave it expiring at 50000 ms.
            s.upload.append(chunk); s.uploadUntil = now + 30_000; result = new JsonObject();
            result.addProperty("ok", true); result.addProperty("version", 1); result.addProperty("op", op); result.addProperty("requestId", VaultStore.text(r, "requestId", "", 128)); result.addProperty("token", s.uploadToken); result.addProperty("chars", s.upload.length()); result.addProperty("expires", s.uploadUntil);
        } else if (op.equals("give")) {
            // The page's requestId keys both the replay cache and the duplicate check.
            var pageId = VaultStore.text(r, "requestId", "", 128);
            if (s.giveReplies.containsKey(pageId)) {
                // Replay the stored result so a duplicate request does not grant again.
                driver.patch("vault.result", s.giveReplies.get(pageId)); return;
            }
            if (s.giveReplies.size() >= 4096) throw new VaultStore.Failure("rate_limited", EditorI18n.tr("cadeditor.message.vaultchannel.2d418a923e"));
            var entryId = VaultStore.text(r, "id", "", 36);
            // Only gives on the current connection count. A repeat from the same driver and page
            // is ignored because its answer is still coming; the same vault entry requested
            // elsewhere fails as request_pending.
            for (var pending : GIVES.values()) {
                if (pending.connection == Minecraft.getInstance().getConnection()
                    && ((pending.driver == driver && pending.pageId.equals(pageId))
                        || (!entryId.isEmpty() && pending.entryId.equals(entryId)))) {
                    if (pending.driver == driver && pending.pageId.equals(pageId)) {
                        return;
                    }
                    throw new VaultStore.Failure("request_pending", EditorI18n.tr("cadeditor.message.vaultchannel.70961da8d2"));
                }
            }
            // Only the creative path returns a result here; server and command results are
            // remembered later by giveReply.
            result = give(driver, r, giveStack(r, s)); if (result == null) return;
            remember(s, pageId, result);
        } else {
            // Merges the uploaded payload into a copy of the request. Unlike giveStack, this keeps
            // the upload and extends its expiry by 30 seconds, so several ops can use the same
            // upload.
            if (r.has("uploadToken")) {
                if (!Set.of("save", "import", "preview", "has_backup").contains(op)) throw new VaultStore.Failure("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultchannel.9f3920e9ed"));
                var token = VaultStore.text(r, "uploadToken", "", 36);
                if (!token.equals(s.uploadToken) || s.upload == null || System.currentTimeMillis() >= s.uploadUntil) throw new VaultStore.Failure("UPLOAD_EXPIRED", EditorI18n.tr("cadeditor.message.vaultchannel.932f6e603e"));
                var payload = VaultStore.parse(s.upload.toString()); r = r.deepCopy();
                // For has_backup, sections already present in the request take precedence over the
                // payload's sections.
                if (op.equals("has_backup") || op.equals("preview") || (op.equals("save") && VaultTemplates.supported(VaultStore.text(r, "kind", "item", 16)))) {
                    for (var key : List.of("world", "template", "sections"))
                        if (payload.has(key) && !(op.equals("has_backup") && key.equals("sections") && r.has(key))) r.add(key, payload.get(key));
                } else if (op.equals("save")) {
                    if (VaultStore.text(r, "kind", "item", 16).equals("entity"))
                        r.addProperty("snbt", VaultStore.text(payload, "snbt", "", VaultStore.MAX_FILE_BYTES));
                    else r.add("stack", payload);
                } else { r.add("entries", payload.get("entries")); if (payload.has("version")) r.add("version", payload.get("version")); }
                s.uploadUntil = System.currentTimeMillis() + 30_000;
            }
            // Item saves need a world because the validator checks stacks against the level's
            // registries.
            if (op.equals("save") && VaultStore.text(r, "kind", "item", 16).equals("item") && Minecraft.getInstance().level == null)
                throw new VaultStore.Failure("UNAVAILABLE", EditorI18n.tr("cadeditor.message.vaultchannel.eefca0ae68"));
            result = store.join().execute(r, validator(), op.equals("upgrade") ? VaultHostOps.upgrader() : null);
        }
        var mc = Minecraft.getInstance();
        // The capability text depends on the available path: creative mode first, then a server
        // with the mod installed, otherwise a hint about inventory commands.
        result.addProperty("giveCapability", mc.player != null && mc.player.isCreative()
            ? EditorI18n.tr("cadeditor.message.vaultchannel.7b0b726287")
            : ServerLink.connected() ? EditorI18n.tr("cadeditor.message.vaultchannel.11f3dc9f62")
            : EditorI18n.tr("cadeditor.message.vaultchannel.4f99cbd8d3",
                ClientInventoryCommands.capabilityHint(mc)));
        driver.patchJson("vault.result", result.toString());
    }

    /**
     * Exactly one source is allowed. For example, a request carrying both id and stack counts 2
     * sources and fails with BAD_REQUEST. An uploaded stack is consumed: the upload is cleared
     * once parsed.
     */
    private static JsonObject giveStack(JsonObject request, State state) {
        int sources = (request.has("id") ? 1 : 0) + (request.has("stack") ? 1 : 0) + (request.has("uploadToken") ? 1 : 0);
        if (sources != 1) throw new VaultStore.Failure("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultchannel.9f3920e9ed"));
        if (request.has("id")) return store.join().stack(VaultStore.text(request, "id", "", 36));
        if (request.has("uploadToken")) {
            String token = VaultStore.text(request, "uploadToken", "", 36);
            if (!token.equals(state.uploadToken) || state.upload == null || System.currentTimeMillis() >= state.uploadUntil)
                throw new VaultStore.Failure("UPLOAD_EXPIRED", EditorI18n.tr("cadeditor.message.vaultchannel.932f6e603e"));
            var stack = VaultStore.parse(state.upload.toString());
            state.upload = null; state.uploadToken = null; return stack;
        }
        if (!request.get("stack").isJsonObject()) throw new VaultStore.Failure("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultchannel.9f3920e9ed"));
        return request.getAsJsonObject("stack");
    }

    /**
     * Chooses the give path. Outside creative, it uses commandGive when the server lacks the mod,
     * or otherwise sends a vault_give request that is answered through receive() or timed out in
     * tick. The creative path writes the slot directly and returns a result at once.
     */
    private static JsonObject give(DocumentDriver driver, JsonObject r, JsonObject wire) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.getConnection() == null) {
            throw new VaultStore.Failure("UNAVAILABLE", EditorI18n.tr("cadeditor.message.worldeditorclient.b889ddd197"));
        }
        // Session failures are rethrown as vault failures with the same code, so error() can map
        // them.
        try { ServerLink.requireSettled(); } catch (EditorSessions.Failure waiting) { throw new VaultStore.Failure(waiting.code, waiting.getMessage()); }
        boolean serverInstalled = ServerLink.connected();
        var path = InventoryWrites.givePath(
            mc.player.isCreative(), serverInstalled);
        if (path != InventoryWrites.GivePath.CREATIVE) {
            if (!serverInstalled) return commandGive(driver, r, wire);
            var request = new JsonObject();
            if (GIVES.size() >= 8) {
                throw new VaultStore.Failure("request_pending",
                    EditorI18n.tr("cadeditor.message.vaultchannel.a1e35f5d7c"));
            }
            // A fresh network id keeps the server's answer separate from the page's own requestId.
            var networkId = "vault-give-" + UUID.randomUUID();
            request.addProperty("op", "vault_give"); request.addProperty("requestId", networkId);
            request.add("stack", wire); request.addProperty("slot", VaultStore.text(r, "slot", "inventory", 16));
            if (r.has("inventoryIndex")) {
                request.add("inventoryIndex", r.get("inventoryIndex").deepCopy());
            }
            var json = request.toString(); EditorWire.requirePayload(json);
            // The deadline is 10 seconds after now in nanoTime units.
            GIVES.put(networkId, new PendingGive(driver, driver.document(), mc.getConnection(),
                VaultStore.text(r, "requestId", "", 128), VaultStore.text(r, "id", "", 36),
                System.nanoTime() + 10_000_000_000L));
            try {
                ClientPlatform.get().send(new EditorPackets.Request(json));
            } catch (RuntimeException failure) {
                // If sending fails the entry is removed, so it does not wait out the timeout or
                // count toward the limit of 8.
                GIVES.remove(networkId);
                throw failure;
            }
            return null;
        }
        String target = VaultStore.text(r, "slot", "inventory", 16);
        if (target.equals("cursor")) {
            throw new VaultStore.Failure("UNSUPPORTED_SLOT",
                EditorI18n.tr("cadeditor.message.vaultchannel.1d9e7f6996"));
        }
        if (!Set.of("inventory", "hotbar").contains(target)) {
            throw new VaultStore.Failure("BAD_REQUEST",
                EditorI18n.tr("cadeditor.message.vaultchannel.783e2a3538"));
        }
        // Writes are only allowed while the player's own inventory menu is open, so the creative
        // slot index refers to that menu.
        if (mc.player.containerMenu != mc.player.inventoryMenu) {
            throw new VaultStore.Failure("NOT_ALLOWED",
                EditorI18n.tr("cadeditor.message.vaultchannel.c40c191d3c"));
        }
        ItemStack stack;
        try {
            stack = StackCodec.decode(wire, mc.level.registryAccess());
            EntitySchemaValidation.validateStack(stack, mc.level);
        } catch (RuntimeException invalid) {
            throw new VaultStore.Failure("INVALID_STACK", VaultStore.reason(invalid));
        }
        refreshReservations();
        // When set, the requested index (0 to 35) must already be empty and replaces the hotbar or
        // inventory range.
        int requestedIndex = r.has("inventoryIndex")
            ? StackCodec.integer(r, "inventoryIndex", 0, 35) : -1;
        if (requestedIndex >= 0 && !mc.player.getInventory().getItem(requestedIndex).isEmpty()) {
            throw new VaultStore.Failure("slot_changed",
                EditorI18n.tr("cadeditor.message.hotbarcommandcodec.503bbf077b"));
        }
        // The hotbar is indices 0 to 8 and the main inventory 9 to 35; slots already reserved by
        // an earlier give are skipped.
        int from = target.equals("hotbar") ? 0 : 9;
        int to = target.equals("hotbar") ? 9 : 36;
        Slot slot = mc.player.inventoryMenu.slots.stream()
            .filter(v -> v.container == mc.player.getInventory()
                && (requestedIndex >= 0 ? v.getContainerSlot() == requestedIndex
                    : v.getContainerSlot() >= from && v.getContainerSlot() < to)
                && v.index >= 1 && v.index <= 45
                && !reservedSlots.contains(v.getContainerSlot())
                && !v.hasItem())
            .findFirst()
            .orElseThrow(() -> new VaultStore.Failure("INVENTORY_FULL",
                EditorI18n.tr("cadeditor.message.vaultchannel.b5a980f10b")));
        // The packet goes to the server and the local inventory is updated at once, so the next
        // give sees the slot as occupied.
        mc.player.connection.send(new ServerboundSetCreativeModeSlotPacket(slot.index, stack));
        mc.player.getInventory().setItem(slot.getContainerSlot(), stack.copy());
        mc.player.getInventory().setChanged();
        reservedSlots.add(slot.getContainerSlot());
        JsonObject out = new JsonObject();
        out.addProperty("version", 1); out.addProperty("ok", true);
        out.addProperty("op", "give");
        out.addProperty("requestId", VaultStore.text(r, "requestId", "", 128));
        out.addProperty("status", "sent");
        // The status is "sent" and unconfirmed because no server acknowledgement is awaited on
        // this path.
        out.addProperty("confirmed", false);
        out.addProperty("inventoryIndex", slot.getContainerSlot());
        out.addProperty("creativeSlot", slot.index);
        out.addProperty("code", "ok");
        out.addProperty("path", "creative");
        JsonObject item = new JsonObject();
        item.addProperty("id", wire.get("id").getAsString());
        item.addProperty("count", stack.getCount());
        out.add("item", item);
        // Hotbar slots display as index + 1, and inventory slots as index - 8 with the raw index;
        // for example, index 9 reads as slot 1.
        out.addProperty("reason", slot.getContainerSlot() < 9
            ? EditorI18n.tr("cadeditor.message.vaultchannel.fa0ac6c787",
                slot.getContainerSlot() + 1)
            : EditorI18n.tr("cadeditor.message.vaultchannel.0902df3b9c",
                slot.getContainerSlot() - 8, slot.getContainerSlot()));
        EditorToast.show(EditorToast.Level.OK, out.get("reason").getAsString());
        return out;
    }

    /**
     * Picks an empty slot, validates the stack, and starts a HotbarCommandSession that tick()
     * polls until it is saved or fails. The GIVES entry has no deadline because the session
     * decides when to stop waiting.
     */
    private static JsonObject commandGive(
        DocumentDriver driver,
        JsonObject request,
        JsonObject wire
    ) {
        var mc = Minecraft.getInstance();
        ClientInventoryCommands.requireAvailable(mc);
        if (mc.player.containerMenu != mc.player.inventoryMenu) {
            throw new VaultStore.Failure("NOT_ALLOWED",
                EditorI18n.tr("cadeditor.message.vaultchannel.c6d229a0dc"));
        }
        var region = VaultStore.text(request, "slot", "inventory", 16);
        int requested = request.has("inventoryIndex")
            ? StackCodec.integer(request, "inventoryIndex", 0, 35)
            : -1;
        int index = HotbarCommandCodec.emptySlot(
            region, requested,
            slot -> mc.player.getInventory().getItem(slot).isEmpty());
        var next = StackCodec.decode(wire, mc.level.registryAccess());
        EntitySchemaValidation.validateStack(next, mc.level);
        var session = new HotbarCommandSession(index, ClientInventoryCommands.context(mc, index));
        var networkId = "vault-command-" + UUID.randomUUID();
        var pageId = VaultStore.text(request, "requestId", "", 128);
        // The limit of 8 is checked after decoding, so an invalid stack is reported before a busy
        // one.
        if (GIVES.size() >= 8) {
            throw new VaultStore.Failure("request_pending",
                EditorI18n.tr("cadeditor.message.vaultchannel.62bda3b894"));
        }
        GIVES.put(networkId, new PendingGive(driver, driver.document(), mc.getConnection(),
            pageId, VaultStore.text(request, "id", "", 36), Long.MAX_VALUE));
        COMMAND_GIVES.put(networkId, session);
        try {
            ClientInventoryCommands.send(mc, session, pageId, ItemStack.EMPTY, next);
            return null;
        } catch (RuntimeException failure) {
            COMMAND_GIVES.remove(networkId);
            GIVES.remove(networkId);
            session.invalidate();
            throw failure;
        }
    }

    /** Handles a server vault_give result; returns false for any other result. */
    public static boolean receive(JsonObject result) {
        if (!result.has("op") || !result.get("op").getAsString().equals("vault_give")) return false;
        var id = result.has("requestId") ? result.get("requestId").getAsString() : "";
        var pending = GIVES.remove(id);
        if (pending == null) return true;
        boolean ok = result.has("ok") && result.get("ok").getAsBoolean();
        giveReply(
            pending,
            ok,
            result.has("code") ? result.get("code").getAsString() : "invalid_request",
            result.has("reason") ? result.get("reason").getAsString() : EditorI18n.tr("cadeditor.message.vaultchannel.a8494c27de"),
            result);
        return true;
    }

    private static void remember(State state, String id, JsonObject result) {
        // Stores a copy so later edits to the result do not change what is replayed.
        state.giveReplies.put(id, result.deepCopy());
    }

    /**
     * Adds the give fields and defaults the path to "server". A success is dropped entirely when
     * the connection has changed, while failures always show a toast. The page is patched and the
     * result remembered only while the driver shows the same document.
     */
    private static void giveReply(PendingGive pending, boolean ok, String code, String reason,
        JsonObject result) {
        if (Minecraft.getInstance().getConnection() != pending.connection && ok) return;
        var out = result == null ? new JsonObject() : result.deepCopy();
        out.addProperty("version", 1);
        out.addProperty("op", "give");
        out.addProperty("requestId", pending.pageId);
        out.addProperty("ok", ok);
        out.addProperty("code", code);
        out.addProperty("reason", reason);
        if (!out.has("path")) out.addProperty("path", "server");
        if (!ok) out.addProperty("error", code);
        var state = STATES.get(pending.driver);
        if (state != null && pending.driver.document() == pending.document) {
            remember(state, pending.pageId, out);
            pending.driver.patch("vault.result", out);
        }
        EditorToast.show(ok ? EditorToast.Level.OK : EditorToast.Level.ERROR, reason);
    }

    /**
     * Clears all reservations when the player object changes. Otherwise it drops a reservation
     * once its slot holds an item.
     */
    private static void refreshReservations() {
        var player = Minecraft.getInstance().player;
        if (reservationPlayer != player) { reservedSlots.clear(); reservationPlayer = player; }
        if (player != null) {
            reservedSlots.removeIf(i -> !player.getInventory().getItem(i).isEmpty());
        }
    }

    /**
     * The error field keeps the raw failure code, or BAD_REQUEST for other exceptions. Give errors
     * also get a lowercase code and an error toast; for example, INVENTORY_FULL becomes
     * inventory_full and UNAVAILABLE becomes not_connected.
     */
    private static void error(DocumentDriver driver, String id, String op, RuntimeException e) {
        JsonObject out = new JsonObject(); out.addProperty("version", 1);
        out.addProperty("requestId", id); out.addProperty("op", op); out.addProperty("ok", false);
        out.addProperty("error", e instanceof VaultStore.Failure f ? f.code : "BAD_REQUEST");
        out.addProperty("reason", VaultStore.reason(e));
        if (op.equals("give")) {
            var code = e instanceof VaultStore.Failure vaultFailure ? vaultFailure.code
                : e instanceof EditorSessions.Failure sessionFailure ? sessionFailure.code : "invalid_request";
            out.addProperty("code", switch (code) {
                case "UNAVAILABLE" -> "not_connected";
                case "BAD_REQUEST" -> "invalid_request";
                default -> code.toLowerCase(Locale.ROOT);
            });
            EditorToast.show(EditorToast.Level.ERROR, VaultStore.reason(e));
        }
        // A store that is still loading adds a 250 ms retry hint so the page can ask again.
        if (e instanceof VaultStore.Failure f && f.code.equals("NOT_READY")) {
            out.addProperty("retryAfterMs", 250); out.addProperty("loading", true);
        }
        driver.patch("vault.result", out);
    }
}
