/*
 * Edits the local player's game mode, experience, position and base attributes by sending vanilla
 * commands over the joined connection, and confirms each change by reading back the player's
 * entity tag. world builds the editor document from the player's live values, records the first
 * baseline, and marks a field editable only if its command shows in the client command tree. apply
 * validates a request and builds a plan against that baseline. It queries the tag, sends the
 * command only if the plan's before-check passes, then re-queries until the after-check passes or
 * the deadline passes. Replies and retries only run inside tick, so the caller must drive tick
 * every client tick. Every outcome goes through finish, and a change of the bound document cancels
 * work in flight.
 */
package dev.pellano.editor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.tree.CommandNode;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorWriteLog;
import dev.pellano.editor.StackCodec;
import dev.pellano.editor.world.PlayerWorldEdit;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.permissions.Permissions;

// Owner-scoped vanilla /data backend for the joined connection's local player.
final class SelfPlayerCommands {
    /**
     * Connection, player and level are captured once so connected can compare by identity; a
     * reconnect, a new player object or a level change makes later steps reject.
     */
    private final Object connection;
    private final Object player;
    private final Object level;
    /**
     * Identifies the edited target in every document; the token is random per instance.
     */
    private final JsonObject slot;
    /**
     * Values the plan is built against: set by the first world call and replaced only after a
     * confirmed save.
     */
    private JsonObject baseline;
    /**
     * Request id of the apply in flight, or null when idle; deferred callbacks compare against it
     * so replies for an older request are dropped.
     */
    private String operation;
    private long deadline;
    private Consumer<JsonObject> completion;
    /**
     * True once the command has gone out, which turns a later failure into an unknown outcome
     * rather than not sent. Only apply and a saved finish reset it.
     */
    private boolean sent;
    private int queries;
    private int replies;
    /**
     * Permission summary from the last world or apply call, appended to failure and result logs.
     */
    private String permissionContext = "";
    /**
     * Holds at most one deferred reply handler; a second reply before the next tick replaces the
     * first.
     */
    private Runnable nextStep;
    /**
     * Pending retry of confirm, run by tick once readbackAt has passed.
     */
    private Runnable readback;
    private long readbackAt;
    private Supplier<Object> currentDocument;
    private DocumentBinding documentBinding;

    // First authoritative value retires the client session instead of allowing driver rebinding.
    static final class DocumentBinding {
        private Object document;
        private boolean stale;

        DocumentBinding(Object document) {
            this.document = document;
        }

        /**
         * Stays true only while the current document is the same object as the bound one. A null
         * binding adopts the first non-null value, and a null current value leaves it unbound and
         * returns false. Example: bound to A, accept(A) is true, accept(B) is false and sets
         * stale, and accept(A) afterwards stays false.
         */
        boolean accept(Object current) {
            if (stale) return false;
            if (document == null) { document = current; return current != null; }
            if (document != current) stale = true;
            return !stale;
        }
    }

    /**
     * May bind only once per instance. The document present at bind time becomes the one all later
     * checks compare against.
     */
    void bindDocument(Supplier<Object> current) {
        if (documentBinding != null) throw new IllegalStateException(EditorI18n.tr("cadeditor.message.selfplayercommands.0b26cbf442"));
        currentDocument = current;
        documentBinding = new DocumentBinding(current.get());
    }

    /**
     * Fails when no document was bound or the bound one was replaced, and then cancels any
     * operation in flight as a side effect.
     */
    boolean documentCurrent() {
        if (documentBinding != null && documentBinding.accept(currentDocument.get())) return true;
        cancel();
        return false;
    }

    boolean documentStale() {
        return documentBinding != null && documentBinding.stale;
    }

    /**
     * The message depends on sent because a command already sent may still have taken effect.
     */
    String documentReason() {
        return sent ? EditorI18n.tr("cadeditor.message.selfplayercommands.6b6c166813") : EditorI18n.tr("cadeditor.message.selfplayercommands.c4a0ceea74");
    }

    /**
     * Dereferences mc.player and mc.level, so it needs a joined player in a loaded level.
     */
    SelfPlayerCommands(Minecraft mc) {
        this.connection = mc.getConnection(); this.player = mc.player; this.level = mc.level;
        this.slot = new JsonObject(); slot.addProperty("kind", "entity"); slot.addProperty("player", "self");
        slot.addProperty("uuid", mc.player.getStringUUID()); slot.addProperty("id", mc.player.getId());
        slot.addProperty("dim", mc.level.dimension().identifier().toString()); slot.addProperty("token", UUID.randomUUID().toString());
    }

    private boolean connected(Minecraft mc) { return mc.getConnection() == connection && mc.player == player && mc.level == level; }
    // Client command trees are capability hints; server authority and vanilla's own parser still
    // reserve the final accept/deny decision for the live command attempt.
    static boolean command(Minecraft mc, String... path) {
        if (mc.getConnection() == null) return false;
        CommandNode<?> node = mc.getConnection().getCommands().getRoot();
        for (String part : path) {
            node = node.getChild(part);
            if (node == null) return false;
        }
        return true;
    }

    private static boolean queryAvailable(Minecraft mc) {
        return command(mc, "data", "get", "entity");
    }

    /**
     * Builds the key=value summary used in logs. Each flag only reflects what the client command
     * tree advertises.
     */
    private static String permissions(Minecraft mc) {
        return "backend=vanilla_self target=self connected=" + (mc.getConnection() != null)
            + " data_get_entity_visible=" + queryAvailable(mc) + " gamemode_visible=" + command(mc, "gamemode")
            + " experience_set_visible=" + command(mc, "experience", "set") + " teleport_visible=" + command(mc, "teleport")
            + " attribute_visible=" + command(mc, "attribute")
            + " advertised_gamemaster=" + (mc.player != null && mc.player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
            + " command_tree_is_hint=true";
    }

    private void log(String stage, String detail) {
        EditorWriteLog.event("client.self." + stage, operation,
            "sent=" + sent + " queries=" + queries + " replies=" + replies + " " + detail);
    }

    private void logFailure(String stage, RuntimeException error) {
        EditorWriteLog.failure("client.self." + stage, operation,
            "sent=" + sent + " queries=" + queries + " replies=" + replies + " " + permissionContext, error);
    }

    /**
     * Rebuilt on every call with a fresh revision id. The snbt and nbt fields stay empty because
     * all values travel in the player view.
     */
    JsonObject world(Minecraft mc) {
        JsonObject value = PlayerWorldEdit.values(mc.player);
        value.remove("ender");
        // Arbitrary-value fields are left out of the self-player snapshot.
        value.remove("Tags");
        value.remove("CustomName");
        value.remove("active_effects");
        JsonObject schema = PlayerWorldEdit.schema(mc.player);
        SelfPlayerCommandPlan.addSnapshot(mc, value, schema);
        JsonObject doc = new JsonObject();
        doc.addProperty("kind", "entity"); doc.addProperty("type", "minecraft:player");
        doc.add("slot", slot.deepCopy()); doc.addProperty("revision", UUID.randomUUID().toString());
        doc.addProperty("snbt", "{}"); doc.add("nbt", new JsonObject()); doc.addProperty("canUndo", false);
        JsonObject header = new JsonObject();
        header.addProperty("self", true);
        header.addProperty("name", mc.player.getName().getString());
        doc.add("player", header);
        JsonObject group = new JsonObject(); group.add("value", value.deepCopy()); group.add("schema", schema);
        JsonObject views = new JsonObject(); views.add("player", group); doc.add("views", views);
        JsonObject caps = new JsonObject(); caps.addProperty("backend", "vanilla_self");
        JsonArray supported = new JsonArray();
        // Supported lists every field this backend can write; editable is the subset whose
        // commands are currently visible.
        for (String field : List.of("playerGameType", "experience.XpLevel", "experience.XpP", "commandPosition", "attributes.base")) supported.add(field);
        caps.add("supported", supported);
        JsonArray editable = new JsonArray();
        // All writes depend on the data get entity query being visible, because apply confirms
        // each command by reading the tag.
        if (queryAvailable(mc)) {
            if (command(mc, "gamemode")) editable.add("playerGameType");
            if (command(mc, "experience", "set")) { editable.add("experience.XpLevel"); editable.add("experience.XpP"); }
            if (command(mc, "teleport")) editable.add("commandPosition");
            if (command(mc, "attribute")) editable.add("attributes.base");
        }
        caps.add("editable", editable);
        permissionContext = permissions(mc);
        EditorWriteLog.event("client.self.capabilities", null, permissionContext + " editable=" + editable +
            " read_only=" + editable.isEmpty() + " blocker=" +
            (!queryAvailable(mc) ? "data_get_entity_not_advertised" :
                (editable.isEmpty() ? "supported_write_commands_not_advertised" : "none")));
        caps.addProperty("reason", editable.isEmpty() ? EditorI18n.tr("cadeditor.message.selfplayercommands.87bd2f572f") :
            EditorI18n.tr("cadeditor.message.selfplayercommands.63ad816596"));
        doc.add("capabilities", caps);
        // Later calls keep the first baseline, so a refreshed document alone does not move what
        // the next plan is built against.
        if (baseline == null) baseline = value.deepCopy();
        return doc;
    }

    /**
     * Validation failures throw synchronously and leave the instance idle. Once accepted, done
     * receives exactly one result through finish, unless cancel runs first, in which case done is
     * dropped and never called.
     */
    void apply(Minecraft mc, JsonObject request, Consumer<JsonObject> done) {
        permissionContext = permissions(mc);
        EditorWriteLog.event("client.self.preflight", StackCodec.string(request, "requestId"), permissionContext);
        if (!documentCurrent()) throw new IllegalArgumentException(documentReason());
        if (operation != null) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.selfplayercommands.b9bb1c0a4e"));
        if (!connected(mc)) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.selfplayercommands.daf3849b3e"));
        if (!queryAvailable(mc)) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.selfplayercommands.4dee3e86b7"));
        // Any key outside this fixed set rejects the whole request.
        for (String key : request.keySet()) if (!Set.of("op", "requestId", "revision", "slot", "entity").contains(key))
            throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.selfplayercommands.860f358d31"));
        if (!"apply".equals(StackCodec.string(request, "op"))) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.selfplayercommands.395ce5cd28"));
        JsonObject value = StackCodec.object(request, "entity");
        // The entity object must hold exactly one view, and that view must be the player patch.
        if (value.size() != 1) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.ui.worldplayer.63b77c37b6"));
        JsonObject patch = StackCodec.object(value, "player");
        SelfPlayerCommandPlan plan = SelfPlayerCommandPlan.create(mc, baseline, patch);
        // The command length is checked before any state is set, so an overlong command leaves no
        // operation in flight.
        ClientInventoryCommands.requireCommandLength(plan.command());
        this.operation = StackCodec.string(request, "requestId");
        this.completion = done;
        // The deadline is eight seconds from now in System.nanoTime units; tick compares against
        // it.
        sent = false; queries = 0; replies = 0; deadline = System.nanoTime() + 8_000_000_000L;
        log("query.begin", "phase=before command_kind=" + patch.keySet().iterator().next());
        // Captured so the callbacks below stay tied to this request even if operation later
        // changes.
        String id = operation;
        query(mc, id, before -> {
            // The command is only sent if the player still matches what the plan expects, so an
            // edit against a changed player is rejected before anything is sent.
            if (before == null || !plan.before().test(before)) {
                finish("rejected", "target_changed", EditorI18n.tr("cadeditor.message.selfplayercommands.da8ac74104"), null); return;
            }
            // Set before the send, so any failure from here on is reported as an unknown outcome
            // rather than not sent.
            sent = true;
            mc.getConnection().sendCommand(plan.command());
            log("command.sent", "phase=after");
            confirm(mc, id, plan);
        });
    }

    /**
     * Each failed after-check schedules another query 200 ms later through readback. Only the
     * deadline in tick or a document or connection change ends the loop.
     */
    private void confirm(Minecraft mc, String id, SelfPlayerCommandPlan plan) {
        query(mc, id, after -> {
            if (after == null || !plan.after().test(after)) {
                // Keep sent/unknown ownership until a current player snapshot proves absence.
                readback = () -> confirm(mc, id, plan);
                readbackAt = System.nanoTime() + 200_000_000L;
                return;
            }
            // A fresh document is built, then the plan writes the confirmed values from the tag
            // into its player view. That projected value becomes the new baseline.
            JsonObject saved = world(mc);
            JsonObject value = saved.getAsJsonObject("views").getAsJsonObject("player").getAsJsonObject("value");
            plan.project().accept(value, after);
            baseline = value.deepCopy();
            finish("saved", "command_confirmed", EditorI18n.tr("cadeditor.message.selfplayercommands.1f3a93d10c"), saved);
        });
    }

    /**
     * The reply callback only records a step and the step runs on the next tick, so document,
     * operation and connection checks run both when the reply arrives and when it is handled. A
     * callback exception becomes a rejected result instead of escaping the tick.
     */
    private void query(Minecraft mc, String id, Consumer<CompoundTag> callback) {
        queries++;
        mc.getConnection().getDebugQueryHandler().queryEntityTag(mc.player.getId(), tag -> {
            if (!documentCurrent()) return;
            if (!Objects.equals(operation, id)) return;
            replies++;
            // The reply is handled on the next client tick, where the normal guards run again.
            nextStep = () -> {
                if (!documentCurrent()) return;
                if (!Objects.equals(operation, id)) return;
                if (!connected(mc)) {
                    finish("rejected", "connection_changed", EditorI18n.tr("cadeditor.message.selfplayercommands.ded429c38c"), null); return;
                }
                try { callback.accept(tag); }
                catch (RuntimeException error) { logFailure("query.callback_failure", error);
                    finish("rejected", "command_unconfirmed", EditorI18n.tr("cadeditor.message.selfplayercommands.a3080fef23"), null); }
            };
        });
    }

    /**
     * Order matters: timeout and disconnect are checked first, then the deferred reply, then the
     * retry. A finish in an earlier stage clears nextStep and operation, so the later stages do
     * nothing.
     */
    void tick(Minecraft mc) {
        if (!documentCurrent()) return;
        if (operation != null && (!connected(mc) || System.nanoTime() > deadline)) {
            // A missing/non-query reply is not proof that a command was not queued.
            finish("rejected", "command_unconfirmed", sent ? EditorI18n.tr("cadeditor.message.selfplayercommands.57755f3268") : EditorI18n.tr("cadeditor.message.selfplayercommands.e5a61460ae"), null);
        }
        // Cleared before running, so a step stored while this one runs is kept for the next tick.
        Runnable step = nextStep; nextStep = null;
        if (step != null) step.run();
        if (operation != null && readback != null && System.nanoTime() >= readbackAt) {
            Runnable retry = readback; readback = null;
            try { retry.run(); }
            catch (RuntimeException error) { logFailure("query.retry_failure", error);
                finish("rejected", "command_unconfirmed", EditorI18n.tr("cadeditor.message.selfplayercommands.a25beda412"), null); }
        }
    }

    /**
     * Does not reset sent and never calls the completion, so a cancelled caller gets no result.
     */
    void cancel() {
        if (operation != null) log("cancel", "outcome=" + (sent ? "unknown" : "not_sent") + " reason=session_cancelled_or_document_changed");
        operation = null; completion = null; nextStep = null; readback = null;
    }

    private void finish(String status, String code, String reason, JsonObject doc) {
        String detail = "status=" + status + " code=" + code + " sent=" + sent + " queries=" + queries +
            " replies=" + replies + " permission_denial_not_proven=true " + permissionContext + " reason=" + reason;
        if ("saved".equals(status)) EditorWriteLog.event("client.self.result", operation, detail);
        else EditorWriteLog.warning("client.self.result", operation, detail);
        JsonObject out = new JsonObject(); out.addProperty("requestId", operation);
        out.addProperty("status", status); out.addProperty("code", code); out.addProperty("reason", reason);
        if (doc != null) out.add("world", doc);
        // The completion is taken before cancel clears it. Operation is nulled first so cancel
        // logs no cancel line. The result is delivered only after the state is cleared, so the
        // consumer may start a new apply.
        Consumer<JsonObject> done = completion; operation = null; cancel();
        if (done != null) done.accept(out);
        if (status.equals("saved")) sent = false;
    }
}
