/*
 * Saves a world's open drafts when its page is hidden, so unsaved edits outlive the editor
 * document. `scope()` hashes the current singleplayer world path or remote server address into a
 * namespace, and `bind` uses it to attach one "pagehide" listener per local document. When the
 * page hides, the listener runs a script in the page that exports item drafts and the world draft
 * as a JSON bundle. `capture` validates each entry and writes or clears it through the supplied
 * callbacks; then `flush` runs. `BOUND` records which documents already have a listener and is
 * emptied for a document once its listener fires.
 */
package dev.pellano.editor.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.oriel.engine.dom.Document;
import dev.oriel.mod.client.DocumentDriver;
import dev.pellano.editor.EditorDiagnostics;
import dev.pellano.editor.EditorI18n;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.storage.LevelResource;

/** Persists world drafts synchronously when their scoped document unloads. */
public final class WorldDraftHost {
    /**
     * Weak keys let an entry go away with its document; only whether a key is present matters, and
     * the Boolean value is never read.
     */
    private static final Map<Document, Boolean> BOUND = new WeakHashMap<>();

    private WorldDraftHost() {
    }

    /** Returns the active world/server namespace, or null when Minecraft is not in a safe world state. */
    public static String scope() {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.level == null) return null;
            IntegratedServer server = mc.getSingleplayerServer();
            final String identity;
            if (server != null) {
                // toRealPath resolves relative and linked paths, so one world always yields one
                // identity; it throws if the folder is missing, and the catch below then returns
                // null.
                identity = "single:" + server.getWorldPath(LevelResource.ROOT).toRealPath();
            } else {
                ServerData remote = mc.getCurrentServer();
                if (remote == null || remote.ip == null || remote.ip.isBlank()) return null;
                // Trimming and lowercasing make " Host.Example " and "host.example" give the same
                // scope.
                identity = "remote:" + remote.ip.trim().toLowerCase(Locale.ROOT);
            }
            // The "single:" and "remote:" prefixes keep a world path and a server address from
            // ever hashing the same string; the result is 64 lowercase hex characters.
            return digest(identity);
        } catch (Exception e) {
            EditorDiagnostics.failure("drafts.world.scope",
                    "stable world/server identity unavailable", e);
            return null;
        }
    }

    static String digest(String identity) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(identity.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java runtime must provide SHA-256, so this branch is not expected to run.
            throw new AssertionError(impossible);
        }
    }

    /** Retains an unsaved world's draft bundle when its local scoped document closes. */
    public static void bind(DocumentDriver driver) {
        // Server-backed sessions are skipped; only local documents keep drafts in local
        // preferences.
        if (driver.serverSession()) return;
        Document doc = driver.document();
        String scope = scope();
        if (doc == null || scope == null) return;
        bindDocument(doc, scope, EditorPrefs::putDraft, EditorPrefs::clearDraft, EditorPrefs::flush);
    }

    static void bindDocument(Document doc, String scope, BiPredicate<String, String> put,
            Predicate<String> clear, Runnable flush) {
        // putIfAbsent returns the earlier value when the document is already bound, so a repeated
        // bind adds no second listener.
        if (BOUND.putIfAbsent(doc, Boolean.TRUE) != null) return;
        // The scope is fixed when the listener is attached, so world packets are checked against
        // the world that was active at bind time.
        doc.addEventListener("pagehide", event -> {
            try {
                capture(doc, scope, put, clear);
                // capture catches its own runtime errors, so flush still runs after a partly
                // failed capture.
                flush.run();
            } catch (RuntimeException e) {
                EditorDiagnostics.failure("drafts.world.close_flush",
                        "scope=" + scope, e);
            } finally {
                // Releasing the binding in finally, even after a failure, lets a later bind attach
                // a new listener to the same document.
                BOUND.remove(doc);
            }
        });
    }

    private static void capture(Document document, String scope, BiPredicate<String, String> put,
            Predicate<String> clear) {
        try {
            if (document.scripts() == null) throw new IllegalStateException("pagehide scripts unavailable");
            // Each export is wrapped in its own try in the script, so a failing item export still
            // returns the world packet, and the reverse; the error text travels as itemError or
            // worldError.
            String json = document.scripts().evaluateToJson(
                    "(function(){var p={items:[],world:null};try{if(typeof Drafts!=='undefined'&&Drafts.exportPackets)p.items=Drafts.exportPackets();}catch(e){p.itemError=String(e);}try{if(typeof WorldDrafts!=='undefined')p.world=WorldDrafts.exportPacket();}catch(e){p.worldError=String(e);}return p;})()",
                    "editor-draft-close");
            if (json == null || json.equals("null")) return;
            // This caps the bundle at 128 × 1024 × 1024 = 134,217,728 characters before it is
            // parsed.
            if (json.length() > 128 * 1024 * 1024)
                throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.worlddrafthost.3a2103ad4d"));
            JsonObject bundle = JsonParser.parseString(json).getAsJsonObject();
            if (bundle.has("itemError")) EditorDiagnostics.failure("drafts.item.close_capture",
                    "scope=" + scope, new IllegalStateException(bundle.get("itemError").getAsString()));
            if (bundle.has("worldError")) EditorDiagnostics.failure("drafts.world.close_capture",
                    "scope=" + scope, new IllegalStateException(bundle.get("worldError").getAsString()));
            if (bundle.has("items") && bundle.get("items").isJsonArray())
                for (var element : bundle.getAsJsonArray("items")) {
                    // The placeholder names the entry in the failure log when its key cannot be
                    // read; each item has its own try, so one bad item does not stop the rest.
                    String key = "<invalid>";
                    try {
                        JsonObject item = element.getAsJsonObject();
                        key = item.get("key").getAsString();
                        // Item keys must contain "|" and must not use the "world|" prefix, which
                        // keeps an item packet from overwriting the world draft.
                        if (key.startsWith("world|") || !EditorPrefs.validDraftKey(key) || !key.contains("|"))
                            throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.worlddrafthost.b39613130e"));
                        persist(item, key, put, clear);
                    } catch (RuntimeException e) {
                        EditorDiagnostics.failure("drafts.item.close_capture", "scope=" + scope
                                + " key=" + key, e);
                    }
                }
            if (!bundle.has("world") || bundle.get("world").isJsonNull()) return;
            JsonObject packet = bundle.getAsJsonObject("world");
            String key = packet.get("key").getAsString();
            // With scope "ab12…", only a key such as "world|ab12…|…" is accepted, so a packet from
            // another world is not stored under this one.
            if (!key.startsWith("world|" + scope + "|"))
                throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.worlddrafthost.fe387b1893"));
            persist(packet, key, put, clear);
        } catch (RuntimeException e) {
            EditorDiagnostics.failure("drafts.world.close_capture", "scope=" + scope, e);
        }
    }

    /**
     * A packet marked clean is cleared only when it also has "clear" true; a clean packet without
     * that flag leaves the store as it is. Any other packet stores its "value" string. A false
     * result from a callback becomes an exception, which the caller logs.
     */
    private static void persist(JsonObject packet, String key, BiPredicate<String, String> put,
            Predicate<String> clear) {
        if (packet.has("clean") && packet.get("clean").getAsBoolean()) {
            if (packet.has("clear") && packet.get("clear").getAsBoolean() && !clear.test(key))
                throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.worlddrafthost.31e16ddd0f"));
        } else if (!put.test(key, packet.get("value").getAsString()))
            throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.worlddrafthost.71faf079bb"));
    }
}
