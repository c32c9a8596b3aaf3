/*
 * Handles editor requests that target a block or an entity in the world. route screens each
 * request, checks permission and the session revision, then does one of three things: it opens a
 * session with a snapshot, applies a riding change, or merges, validates and writes an edit. Each
 * outcome goes back as one JSON reply. Requests for the extended player editor and for offline
 * players go to their own handlers first. The static SESSIONS table is shared by all requests, and
 * hooks registered in initialize clear it.
 */
package dev.pellano.editor.world;

import com.google.gson.JsonObject;

import dev.pellano.editor.EditorDiagnostics;
import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorPackets;
import dev.pellano.editor.EditorPermission;
import dev.pellano.editor.EditorPolicy;
import dev.pellano.editor.EditorSessions;
import dev.pellano.editor.ItemRules;
import dev.pellano.editor.StackCodec;
import dev.pellano.editor.platform.Platform;
import dev.pellano.editor.vault.VaultStore;
import dev.pellano.editor.vault.VaultTemplateApply;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Routes block and entity editor requests (open, apply, undo, close) and sends the replies. */
public final class WorldEditor {
    /**
     * Per-player editing sessions holding the slot, revision and baseline that later apply, undo
     * and close requests are checked against.
     */
    private static final WorldEditSessions SESSIONS = new WorldEditSessions();
    private static final Logger LOG = LoggerFactory.getLogger("WorldEditor");

    private WorldEditor() {}

    /**
     * Registers cleanup hooks, so both session tables are emptied when the server starts or stops
     * and a player's entries are dropped on disconnect; call it once before any request is routed.
     */
    public static void initialize() {
        Platform.get().onDisconnect(player -> PlayerExtendedEditor.remove(player.getUUID()));
        Platform.get().onServerStopped(server -> PlayerExtendedEditor.clear());
        Platform.get().onServerStarting(server -> PlayerExtendedEditor.clear());
        Platform.get().onDisconnect(player -> SESSIONS.remove(player.getUUID()));
        Platform.get().onServerStopped(server -> SESSIONS.clear());
        Platform.get().onServerStarting(server -> SESSIONS.clear());
    }

    /**
     * Sends each reply to the requesting player as an encoded packet.
     */
    public static boolean route(ServerPlayer player, JsonObject request, Supplier<EditorPolicy> policy) {
        return route(player, request, policy, reply -> send(player, reply));
    }

    /**
     * Returns false only when the extended editor declines and the slot is missing or its kind is
     * neither block nor entity; otherwise returns true, including for rejected requests.
     */
    public static boolean route(ServerPlayer player, JsonObject request, Supplier<EditorPolicy> policy,
            Consumer<JsonObject> replySink) {
        if (PlayerExtendedEditor.route(player, request, policy, replySink)) return true;
        if (!request.has("slot") || !request.get("slot").isJsonObject()) return false;
        JsonObject slot = request.getAsJsonObject("slot");
        if (!slot.has("kind") || !slot.get("kind").isJsonPrimitive()) return false;
        String kind = slot.get("kind").getAsString();
        if (!kind.equals("block") && !kind.equals("entity")) return false;
        // Start as empty strings so the catch block can still log and reply when reading them
        // fails.
        String id = "";
        String op = "";
        try {
            id = StackCodec.string(request, "requestId");
            // The id is assigned before this check, so a rejection for a too-long id still echoes
            // that id; the IllegalArgumentException maps to invalid_request without a diagnostics
            // entry.
            if (id.length() > 80) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.playerextendededitor.7a2ee1fdbd"));
            op = StackCodec.string(request, "op");
            // Close needs no permission or revision check and sends no reply.
            if (op.equals("close")) { SESSIONS.close(player.getUUID(), slot); return true; }
            if (kind.equals("entity") && slot.has("player")
                    && slot.get("player").getAsString().equals("offline")) {
                OfflinePlayerWorld.route(player, request, policy.get(), SESSIONS, replySink);
                return true;
            }
            boolean mutation = op.equals("apply") || op.equals("undo");
            EditorPolicy currentPolicy = policy.get();
            boolean playerTarget = kind.equals("entity") && slot.has("player");
            // A player target needs PLAYER_EDIT for every op; otherwise open needs WORLD_READ and
            // anything else needs WORLD_EDIT, so applying to a block needs WORLD_EDIT.
            currentPolicy.require(player, playerTarget ? EditorPermission.PLAYER_EDIT
                            : op.equals("open") ? EditorPermission.WORLD_READ : EditorPermission.WORLD_EDIT,
                    "not_allowed");
            // Mutations are rate-limited here before the revision check; open is limited
            // separately below, so each counted request is limited once.
            if (mutation) SESSIONS.rateLimit(player.getUUID());
            // For apply and undo the session must exist for this slot and revision; its opening
            // position helps resolve the target, except for riding requests.
            WorldEditSessions.State active = mutation ? SESSIONS.require(player.getUUID(), slot,
                    StackCodec.string(request, "revision")) : null;
            if (mutation) SESSIONS.requireDoubleChestPresent(player.getUUID(), slot, player.level());
            WorldTarget target = WorldTarget.resolve(player, slot, active != null
                    && !request.has("riding") ? active.openingPosition : null);
            if (op.equals("open")) {
                SESSIONS.rateLimit(player.getUUID());
                // For an online player target the slot records whether it is the requester and
                // marks it self or online.
                JsonObject canonical = target.canonicalSlot();
                if (target.entity instanceof ServerPlayer) {
                    canonical.addProperty("self", target.entity == player);
                    canonical.addProperty("player", target.entity == player ? "self" : "online");
                }
                CompoundTag current = target.sessionData();
                JsonObject snapshot = target.snapshot(canonical, false, current);
                JsonObject reply = result("opened", id);
                reply.add("world", snapshot);
                // The reply size is checked before the session is opened, so an oversized snapshot
                // leaves no session behind.
                checkSize(reply);
                // Non-player entities store their current position; blocks and players store null.
                WorldEditSessions.State opened = SESSIONS.open(player.getUUID(), canonical, current,
                        target.entity == null || target.entity instanceof Player ? null : target.entity.position());
                // The snapshot is already inside the reply, so adding the revision now still
                // reaches the client.
                snapshot.addProperty("revision", opened.revision);
                replySink.accept(reply);
                return true;
            }
            // Rejects any op other than open, close, apply and undo.
            if (!op.equals("apply") && !op.equals("undo")) {
                EditorSessions.fail("invalid_request", EditorI18n.tr("cadeditor.message.worldeditor.d48029939c"));
            }
            // views_snbt is only accepted together with views, and only on a block.
            if (request.has("views_snbt") && (!request.has("views") || target.entity != null)) {
                EditorSessions.fail("invalid_request", EditorI18n.tr("cadeditor.message.worldeditor.f2320c767b"));
            }
            // A player target may not carry block, container, raw SNBT or riding fields.
            if (target.entity instanceof ServerPlayer && (request.has("snbt")
                    || request.has("container") || request.has("views") || request.has("block_state")
                    || request.has("block_type") || request.has("riding"))) {
                EditorSessions.fail("protected_field", EditorI18n.tr("cadeditor.message.worldeditor.e8707a4539"));
            }
            // beforeSession is the whole session data; before is its entity or block part, used
            // for protection, item rules and the Pos in the return log.
            CompoundTag beforeSession = target.sessionData();
            CompoundTag before = target.entity != null ? EntitySessionData.data(beforeSession)
                    : BlockSessionData.data(beforeSession);
            WorldEditSessions.State state = SESSIONS.require(player.getUUID(), slot,
                    StackCodec.string(request, "revision"), beforeSession);
            // The expanded request replaces the original, so the checks below see the template's
            // fields; the riding check is repeated for that reason.
            if (request.has("vault_template")) request = VaultTemplateApply.expand(target, state, request);
            if (target.entity instanceof ServerPlayer && request.has("riding")) {
                EditorSessions.fail("protected_field", EditorI18n.tr("cadeditor.message.worldeditor.69c2de3688"));
            }
            // Riding edits apply only to entities, only through apply, and carry no other edit
            // field.
            if (request.has("riding")) {
                if (target.entity == null || !op.equals("apply") || request.has("snbt")
                        || request.has("entity") || request.has("container") || request.has("views")
                        || request.has("block_state") || request.has("block_type")) {
                    EditorSessions.fail("invalid_request", EditorI18n.tr("cadeditor.message.worldeditor.3e91ade730"));
                }
                String replyId = id;
                // The callback builds the reply the added passenger would produce and runs it
                // through checkSize.
                EntityRiding.apply(player, target.entity, StackCodec.object(request, "riding"),
                        passenger -> {
                    JsonObject savedReply = result("saved", replyId);
                    savedReply.add("world", EntityRiding.previewAddition(target.snapshot(state.slot, false),
                            passenger, target.level.registryAccess()));
                    checkSize(savedReply);
                });
                CompoundTag after = target.sessionData();
                JsonObject world = target.snapshot(state.slot, false, after);
                JsonObject reply = result("saved", id);
                reply.add("world", world);
                checkSize(reply);
                state.saved(beforeSession, after, true);
                world.addProperty("revision", state.revision);
                // Audit entry pairing the revision of the old session data with the new baseline.
                LOG.info("[CAD-Editor-World] audit player={} op=riding target={} before={} after={}",
                        player.getUUID(), slot, WorldNbt.revision(beforeSession),
                        WorldNbt.revision(state.baseline));
                replySink.accept(reply);
                return true;
            }
            if (target.entity == null && request.has("entity")) {
                EditorSessions.fail("invalid_request", EditorI18n.tr("cadeditor.message.worldeditor.c0d44d6772"));
            }
            if (target.entity != null && (request.has("block_state") || request.has("views")
                    || request.has("container") || request.has("block_type"))) {
                EditorSessions.fail("invalid_request", EditorI18n.tr("cadeditor.message.worldeditor.0feeb1a7ed"));
            }
            // updateNeighbors must be a JSON boolean when present; when absent it defaults to
            // true.
            if (request.has("updateNeighbors") && (!request.get("updateNeighbors").isJsonPrimitive()
                    || !request.getAsJsonPrimitive("updateNeighbors").isBoolean())) {
                EditorSessions.fail("invalid_request", EditorI18n.tr("cadeditor.message.worldeditor.8d3b2b7009"));
            }
            boolean updateNeighbors = !request.has("updateNeighbors")
                    || request.get("updateNeighbors").getAsBoolean();
            // Undo merges against the session's preimage; apply passes null and merges only the
            // request onto the baseline.
            WorldMergePlan plan = WorldMergePlan.prepare(target, state.baseline,
                    op.equals("undo") ? state.preimage() : null, request);
            CompoundTag prepared = plan.nbt();
            // Protection, command privilege and item rule checks run on the merged data before the
            // session return is added; the size limit then applies to the final plan, 1,048,576
            // characters of its text form.
            WorldNbt.protect(before, prepared, target.entity != null);
            target.checkCommandPrivileges(player, prepared);
            ItemRules.check(player, before, prepared);
            plan = target.withSessionReturn(plan);
            prepared = plan.nbt();
            if (prepared.toString().length() > 1_048_576) {
                EditorSessions.fail("payload_too_large", EditorI18n.tr("cadeditor.message.worldeditor.13cb0da854"));
            }
            JsonObject preview = result("saved", id);
            // The preview is size-checked before anything is written, so an oversized result fails
            // while the world is still unchanged.
            preview.add("world", DoubleChestEdit.preview(target, plan, state.slot, !op.equals("undo")));
            checkSize(preview);
            String replyId = id;
            boolean undoing = op.equals("undo");
            // One-element arrays carry results out of the write callback, since a lambda can only
            // capture effectively final locals.
            CompoundTag[] capturedAfter = new CompoundTag[1];
            JsonObject[] capturedReply = new JsonObject[1];
            JsonObject[] capturedWorld = new JsonObject[1];
            // A copy is taken before the write so generic schema edits can be compared with what
            // the target kept afterwards.
            CompoundTag genericExpected = GenericSchema.hasEdits(request)
                    ? prepared.copy() : null;
            // The callback reads the target back after the write; retention and reply size checks
            // there can fail the request.
            DoubleChestEdit.write(target, plan, updateNeighbors, () -> {
                capturedAfter[0] = target.sessionData();
                if (genericExpected != null) {
                    GenericSchema.requireRetained(genericExpected,
                            target.entity != null ? EntitySessionData.data(capturedAfter[0])
                                    : BlockSessionData.data(capturedAfter[0]));
                }
                capturedWorld[0] = target.snapshot(state.slot, !undoing, capturedAfter[0]);
                capturedReply[0] = result("saved", replyId);
                capturedReply[0].add("world", capturedWorld[0]);
                checkSize(capturedReply[0]);
            });
            CompoundTag after = capturedAfter[0];
            JsonObject world = capturedWorld[0];
            JsonObject reply = capturedReply[0];
            // The session is advanced only after the write and its callback succeed, so a failure
            // keeps the old revision.
            state.saved(beforeSession, after, op.equals("undo"));
            world.addProperty("revision", state.revision);
            LOG.info("[CAD-Editor-World] audit player={} op={} target={} before={} after={}",
                    player.getUUID(), op, slot, WorldNbt.revision(beforeSession),
                    WorldNbt.revision(state.baseline));
            // Logged when the plan moved the entity back to a return position.
            if (target.returnPosition() != null) {
                LOG.info("[CAD-Editor-World] entity_return player={} target={} from={} to={}",
                        player.getUUID(), slot, before.get("Pos"), target.returnPosition());
            }
            replySink.accept(reply);
        } catch (RuntimeException e) {
            // IllegalArgumentException is treated as an expected rejection; other runtime errors
            // are recorded as diagnostics too.
            if (!(e instanceof IllegalArgumentException)) EditorDiagnostics.failure("world.request",
                    "op=" + op + " request=" + id, e);
            // Known failure types supply their own code, a merge conflict becomes target_changed
            // and anything else becomes invalid_request.
            String code = e instanceof WorldEditError error ? error.code
                    : e instanceof WorldMerge.Conflict ? "target_changed"
                    : e instanceof EditorSessions.Failure sessionFailure ? sessionFailure.code
                    : e instanceof VaultStore.Failure vaultFailure ? vaultFailure.code : "invalid_request";
            LOG.warn("[CAD-Editor-World] denied player={} op={} request={} code={} target={} reason={}",
                    player.getUUID(), op, id, code, slot, e.getMessage());
            JsonObject reply = result("rejected", id);
            reply.addProperty("code", code);
            String reason = e.getMessage() == null
                    ? EditorI18n.tr("cadeditor.message.worldeditor.ca5fd19405") : e.getMessage();
            // The reason sent to the client is cut to at most 1200 characters.
            reply.addProperty("reason", reason.substring(0, Math.min(1200, reason.length())));
            WorldEditError.annotate(reply, e);
            replySink.accept(reply);
        }
        return true;
    }

    /**
     * Every reply carries status and the request id, which is empty when the id could not be read.
     */
    private static JsonObject result(String status, String id) {
        JsonObject r = new JsonObject();
        r.addProperty("status", status);
        r.addProperty("requestId", id);
        return r;
    }

    /**
     * Encodes the reply and discards the result, so any exception from encoding fails the request
     * before it is sent or the session changes.
     */
    private static void checkSize(JsonObject json) {
        WorldWire.encode(json);
    }

    /**
     * Default reply sink used by the three-argument route.
     */
    private static void send(ServerPlayer player, JsonObject reply) {
        Platform.get().send(player, new EditorPackets.Reply(WorldWire.encode(reply)));
    }
}
