/*
 * Receives editor requests from clients as JSON packets and answers each with a JSON reply.
 * onInitialize registers lifecycle hooks: static state (chunk receivers, sessions, write limits,
 * handshakes, history) is reset on server start and stop, and per-player state is dropped on
 * disconnect. Every packet then goes through handle inside language, item-rule and audit scopes.
 * handle reassembles chunked payloads and rejects privilege-claiming keys. It then offers the
 * request to the handshake, history, vault-give and world handlers in that order, and only then
 * treats it as an item edit: open, close, apply or confirm. Runtime exceptions become a "rejected"
 * reply with a code and a reason.
 */
package dev.pellano.editor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pellano.editor.history.EditorHistory;
import dev.pellano.editor.history.HistoryChannel;
import dev.pellano.editor.history.HistoryCommand;
import dev.pellano.editor.platform.Platform;
import dev.pellano.editor.registry.EntitySchemaValidation;
import dev.pellano.editor.vault.InventoryWrites;
import dev.pellano.editor.vault.VaultGiveServer;
import dev.pellano.editor.vault.VaultStore;
import dev.pellano.editor.world.WorldEditor;
import dev.pellano.editor.world.WorldWire;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static dev.pellano.editor.EditorI18n.tr;

public final class EditorMod {
    /**
     * Per-player editing sessions shared by all requests. They are cleared on server start and
     * stop, and removed for one player on disconnect.
     */
    private static final EditorSessions SESSIONS = new EditorSessions();
    /**
     * One chunk receiver per player UUID. handle creates it on first use and the disconnect hook
     * removes it, so a half-sent transfer does not outlive the connection.
     */
    private static final Map<UUID, EditorWire.Receiver> TRANSFERS = new HashMap<>();
    private static final Logger LOG = LoggerFactory.getLogger("EditorSessions");
    // Request keys a client might add to claim privileges it does not have; such requests are rejected.
    static final Set<String> FORGED_KEYS = Set.of(
            "actor", "actorId", "actorName", "actorUuid", "player_uuid",
            "gamemaster", "gameMaster", "admin", "isAdmin", "isOp",
            "operator", "opLevel", "permissionLevel", "permissions",
            "permission", "trusted", "bypass", "sudo"
    );

    public void onInitialize() {
        // The map is cleared on both start and stop, so partial transfers from one server run
        // never carry into the next.
        Platform.get().onServerStarting(server -> TRANSFERS.clear());
        Platform.get().onServerStopped(server -> TRANSFERS.clear());
        Platform.get().onServerStarting(server -> VaultGiveServer.clear());
        Platform.get().onServerStopped(server -> VaultGiveServer.clear());
        Platform.get().onDataReload(EntitySchemaValidation::invalidate);
        WorldEditor.initialize();
        TestKitCommand.register(EditorPolicy::current);
        HistoryCommand.register();
        // The policy is reloaded on each start, and its history settings are handed to
        // EditorHistory before any request can arrive.
        Platform.get().onServerStarting(server -> {
            EditorPolicy policy = EditorPolicy.load();
            SESSIONS.clear();
            InventoryWrites.clear();
            EditorHandshake.clear();
            EditorHistory.start(server, policy.history());
            LOG.info("CAD Editor ready: protocol {}", 1);
        });
        Platform.get().onServerStopped(server -> {
            SESSIONS.clear();
            InventoryWrites.clear();
            EditorHandshake.clear();
            HistoryChannel.clear();
            EditorHistory.stop();
        });
        Platform.get().onDisconnect(player -> {
            TRANSFERS.remove(player.getUUID());
            SESSIONS.remove(player.getUUID());
            EditorHandshake.forget(player.getUUID());
            HistoryChannel.forget(player.getUUID());
            InventoryWrites.remove(player.getUUID());
            VaultGiveServer.remove(player.getUUID());
        });
        // The translation scope follows the client's language, so every tr() message in the reply
        // is localised for that player. All three scopes close, in reverse order, once handle
        // returns.
        Platform.get().receive((player, packet) -> {
            try (var tr = EditorI18n.forLanguage(player.clientInformation().language());
                 var mutator = ItemRules.enter(player);
                 var audit = EditorHistory.begin(player, packet.json().length())) {
                handle(player, packet.json(), audit);
            }
        });
    }

    private static void handle(ServerPlayer player, String wirePayload, EditorHistory.Scope audit) {
        // requestId starts empty so that a rejection raised before the id is parsed still carries
        // a requestId field.
        String requestId = "";
        // Remembered outside the try block so that a rejection of a vault give can be tagged with
        // op=vault_give.
        boolean vaultGive = false;
        try {
            // Only the raw chunk is checked here, before it reaches the receiver. A chunk longer
            // than MAX_JSON ends as a payload_too_large rejection.
            if (wirePayload.length() > EditorPackets.MAX_JSON) {
                EditorSessions.fail("payload_too_large", tr("cadeditor.message.editormod.a85c5bd848"));
            }
            // Chunked transfers return null until the whole payload has arrived.
            String payload = TRANSFERS.computeIfAbsent(player.getUUID(), ignored -> new EditorWire.Receiver())
                    .accept(wirePayload);
            // The transfer is still incomplete, so no reply is sent yet.
            if (payload == null) return;
            // A payload that is not a JSON object throws here, and the catch block turns it into
            // an invalid_request rejection.
            JsonObject request = JsonParser.parseString(payload).getAsJsonObject();
            request = WorldWire.decode(request);
            audit.request(request);
            audit.payload(payload.length());
            // The keys are sorted so the reason lists them in a stable order; for example, isOp
            // and admin are reported as "admin, isOp".
            List<String> forged = request.keySet().stream()
                    .filter(FORGED_KEYS::contains)
                    .sorted()
                    .toList();
            if (!forged.isEmpty()) {
                audit.forged();
                // The id is echoed only if it is a primitive of at most 80 characters. It is read
                // here because normal id parsing happens later.
                if (request.has("requestId") && request.get("requestId").isJsonPrimitive()) {
                    String supplied = request.get("requestId").getAsString();
                    if (supplied.length() <= 80) requestId = supplied;
                }
                EditorSessions.fail("forged_privilege",
                        tr("cadeditor.message.permission.forged", String.join(", ", forged)));
            }
            // Handshake and history requests get the first chance. A true result means the handler
            // has already replied.
            if (EditorHandshake.route(player, request, response -> send(player, response))) {
                return;
            }
            if (HistoryChannel.route(player, request, response -> send(player, response))) return;
            // A non-primitive op makes getAsString throw, which ends as a rejection.
            vaultGive = request.has("op") && request.get("op").getAsString().equals("vault_give");
            if (vaultGive) {
                // A vault give needs a non-empty requestId of at most 80 characters, unlike item
                // requests, where an empty id is allowed.
                requestId = StackCodec.string(request, "requestId");
                if (requestId.isEmpty() || requestId.length() > 80) {
                    EditorSessions.fail("invalid_request", tr("cadeditor.message.editormod.10c33b396f"));
                }
                send(player, VaultGiveServer.give(player, request));
                return;
            }
            // World responses go out through WorldWire encoding directly, not through send, but
            // they are still recorded by EditorHistory.observe.
            if (WorldEditor.route(player, request, EditorPolicy::current,
                    response -> {
                        EditorHistory.observe(response);
                        Platform.get().send(player, new EditorPackets.Reply(WorldWire.encode(response)));
                    })) {
                return;
            }
            requestId = StackCodec.string(request, "requestId");
            if (requestId.length() > 80) StackCodec.fail(tr("cadeditor.message.editormod.149064e062"));
            // Rate limiting and the depth check run before any slot is resolved or any session is
            // touched.
            InventoryWrites.rateLimit(player.getUUID());
            VaultStore.checkDepth(request);
            String op = StackCodec.string(request, "op");
            EditorWriteLog.event("server.request.received", requestId,
                    "op=" + op + " creative=" + player.isCreative()
                            + " gamemaster=" + EditorPolicy.gameMaster(player)
                            + " payload_chars=" + payload.length());
            JsonObject slot;
            try {
                slot = StackCodec.object(request, "slot");
                // Validates the slot descriptor's shape.
                EditorSessions.sameSlot(slot, slot);
            } catch (RuntimeException e) {
                // Any exception from reading or validating the slot is replaced by a slot_invalid
                // failure. The return lets the compiler treat slot as assigned.
                EditorSessions.fail("slot_invalid", tr("cadeditor.message.editormod.afc1cd076c"));
                return;
            }
            // Closing a session needs neither a permission check nor a live target.
            if (op.equals("close")) {
                SESSIONS.close(player.getUUID(), slot);
                return;
            }
            EditorPolicy policy = EditorPolicy.current();
            // USE is required for every op past close. The extra single-argument check applies to
            // apply and confirm, but not to open.
            policy.require(player, EditorPermission.USE, "permission_denied");
            if (!op.equals("open")) {
                policy.require(player);
            }
            // Resolves and validates the slot. For open, the slot must also hold a non-empty
            // stack.
            Target target = target(player, slot, op.equals("open"));
            if (op.equals("open")) {
                // The session descriptor is built from the resolved target rather than from the
                // client's slot object, with a fresh random token. For example, inventory index 5
                // gives kind "inventory", index 5 and a token; a menu slot also records the
                // menuId.
                JsonObject canonical = new JsonObject();
                canonical.addProperty("kind", target.inventoryIndex >= 0 ? "inventory" : "menu");
                canonical.addProperty("index", target.inventoryIndex >= 0 ? target.inventoryIndex : target.menuSlot.index);
                if (target.menu != null) canonical.addProperty("menuId", target.menu.containerId);
                canonical.addProperty("token", UUID.randomUUID().toString());
                EditorSessions.State session = SESSIONS.open(player.getUUID(), canonical, target.current(player));
                JsonObject reply = result("opened", requestId);
                reply.add("item", target.snapshot(session.original, player, session.slot));
                send(player, reply);
                return;
            }
            // Any op other than apply or confirm is rejected here, with the op named in the
            // reason.
            if (!op.equals("apply") && !op.equals("confirm")) {
                StackCodec.fail(tr("cadeditor.message.editormod.3d6f5afdc1", op));
            }
            // With ITEM_EDIT the stack is written directly. Menu slots demand it outright.
            // Inventory slots without it take the creative commit path below.
            boolean direct = policy.allowed(player, EditorPermission.ITEM_EDIT);
            if (target.menuSlot != null && !direct) {
                policy.require(player, EditorPermission.ITEM_EDIT, "permission_denied");
            }
            EditorWriteLog.event("server.permission.allowed", requestId,
                    "op=" + op + " inventory_index=" + target.inventoryIndex);
            ItemStack current = target.current(player);
            if (op.equals("confirm")) {
                // Confirm is only accepted from creative players targeting a player-inventory
                // slot.
                if (!player.isCreative() || target.inventoryIndex < 0) {
                    EditorSessions.fail("not_allowed", tr("cadeditor.message.editormod.3ebc103ced"));
                }
                // When no session exists yet, confirm may rebuild one from the client's
                // commitBaseline, and the recovery is logged.
                boolean recovered = SESSIONS.get(player.getUUID()) == null;
                EditorSessions.State session = SESSIONS.confirm(player.getUUID(), slot, requestId,
                        optionalBaseline(request, "commitBaseline"),
                        current,
                        player.registryAccess());
                if (recovered) {
                    LOG.info("Editor confirm recovered from committed baseline: {}", player.getUUID());
                }
                saved(player, target, session, requestId);
                return;
            }
            // Same recovery rule as confirm, here using the "baseline" field.
            boolean recovered = SESSIONS.get(player.getUUID()) == null;
            EditorSessions.State session = SESSIONS.apply(player.getUUID(), slot,
                    optionalBaseline(request, "baseline"),
                    current,
                    player.registryAccess());
            if (recovered) {
                LOG.info("Editor apply recovered from unchanged baseline: {}", player.getUUID());
            }
            // The new stack is decoded relative to the session's original, not the live slot
            // contents.
            ItemStack next = StackCodec.decode(request, player.registryAccess(), session.original);
            EntitySchemaValidation.validateStack(next, player.level());
            ItemRules.check(player, current, next);
            // Menu slots must accept the item and hold its count. For example, 64 of an item in a
            // slot whose limit for that item is 16 is rejected.
            if (target.menuSlot != null && !target.menuSlot.mayPlace(next)) {
                EditorSessions.fail("slot_invalid", tr("cadeditor.message.editormod.285f2deaf8"));
            }
            if (target.menuSlot != null && next.getCount() > target.menuSlot.getMaxStackSize(next)) {
                EditorSessions.fail("slot_invalid", tr("cadeditor.message.editormod.a85dd78a0c"));
            }
            // Without direct edit rights, the client must commit the prepared stack through the creative slot.
            if (!direct && target.inventoryIndex >= 0) {
                session.prepared = next;
                session.preparedRequest = requestId;
                JsonObject reply = result("commit", requestId);
                reply.add("item", target.snapshot(next, player, session.slot));
                reply.addProperty("creativeSlot", target.creativeSlot(player));
                send(player, reply);
                return;
            }
            // The write goes to the player inventory by index, or to the menu slot, which is then
            // marked changed.
            if (target.inventoryIndex >= 0) player.getInventory().setItem(target.inventoryIndex, next);
            else {
                target.menuSlot.set(next);
                target.menuSlot.setChanged();
            }
            // Both the inventory menu and any open container are broadcast so every view of the
            // slot updates. Inventory writes also get an explicit slot packet with a copy of the
            // stack.
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
            player.containerMenu.broadcastChanges();
            if (target.inventoryIndex >= 0) {
                player.connection.send(new ClientboundSetPlayerInventoryPacket(target.inventoryIndex, next.copy()));
            }
            // A copy becomes the new original, so later changes to the placed stack do not alter
            // the session baseline. Any pending prepared stack is cleared.
            session.original = next.copy();
            session.prepared = null;
            saved(player, target, session, requestId);
        } catch (RuntimeException e) {
            // IllegalArgumentException counts as an expected validation failure. Other runtime
            // exceptions are also recorded through EditorDiagnostics.
            if (!(e instanceof IllegalArgumentException)) {
                EditorDiagnostics.failure("item.request", "request=" + requestId, e);
            }
            JsonObject reply = result("rejected", requestId);
            String code = e instanceof EditorSessions.Failure f ? f.code : "invalid_request";
            // item_changed is reported to the client as slot_changed.
            if (code.equals("item_changed")) code = "slot_changed";
            if (vaultGive) reply.addProperty("op", "vault_give");
            reply.addProperty("code", code);
            String reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            // The reason is capped at 1,500 characters; for example, a 2,000-character message
            // keeps its first 1,500.
            reply.addProperty("reason", reason.length() > 1_500 ? reason.substring(0, 1_500) : reason);
            if (EditorWriteLog.verbose()) {
                EditorWriteLog.warning("server.request.rejected", requestId, "player=" + player.getUUID()
                        + " code=" + code + " reason=" + reason);
            }
            send(player, reply);
        }
    }

    /**
     * Returns null when the field is absent and the string when it is a JSON string. Any other
     * JSON value is a session_lost failure.
     */
    private static String optionalBaseline(JsonObject request, String name) {
        if (!request.has(name)) return null;
        JsonElement value = request.get(name);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            EditorSessions.fail("session_lost", tr("cadeditor.message.editormod.5e01390dd5"));
        }
        return value.getAsString();
    }

    /**
     * Dead players and spectators without game-master rights are refused before the try block, so
     * their code stays permission_denied instead of being rewrapped as slot_invalid.
     */
    private static Target target(ServerPlayer player, JsonObject slot, boolean open) {
        if (!player.isAlive() || (player.isSpectator() && !EditorPolicy.gameMaster(player))) {
            EditorSessions.fail("permission_denied", tr("cadeditor.message.editormod.fcb9bea31c"));
        }
        try {
            Target target;
            String kind = StackCodec.string(slot, "kind");
            if (kind.equals("inventory")) {
                // The index must lie between 0 and the inventory size minus one; out-of-range
                // values throw and become slot_invalid.
                int index = StackCodec.integer(slot, "index", 0,
                        player.getInventory().getContainerSize() - 1);
                target = new Target(index, null, null);
            } else if (kind.equals("menu")) {
                AbstractContainerMenu menu = player.containerMenu;
                // A menu target needs an open container other than the player's own inventory,
                // still valid, whose containerId equals the requested menuId. An id left over from
                // an earlier container fails.
                if (menu == player.inventoryMenu || !menu.stillValid(player)
                        || StackCodec.integer(slot, "menuId", 0, Integer.MAX_VALUE) != menu.containerId
                ) throw new IllegalArgumentException(tr("cadeditor.message.editormod.63c2a9f877"));
                Slot menuSlot = menu.getSlot(StackCodec.integer(slot, "index", 0, menu.slots.size() - 1));
                if (!menuSlot.mayPickup(player) || !menuSlot.isActive()) {
                    throw new IllegalArgumentException(tr("cadeditor.message.editormod.a2a2c2d947"));
                }
                target = new Target(-1, menu, menuSlot);
            } else {
                throw new IllegalArgumentException(tr("cadeditor.message.editormod.eb6a68fefa"));
            }
            // Opening an empty slot is refused, but apply may target an empty slot.
            if (open && target.current(player).isEmpty()) {
                throw new IllegalArgumentException(tr("cadeditor.message.editormod.281e244db5"));
            }
            return target;
        } catch (RuntimeException e) {
            EditorSessions.fail("slot_invalid", tr("cadeditor.message.editormod.8abdd684ef", e.getMessage()));
            return null;
        }
    }

    private static void saved(ServerPlayer player, Target target, EditorSessions.State session,
                              String requestId) {
        JsonObject reply = result("saved", requestId);
        reply.add("item", target.snapshot(session.original, player, session.slot));
        send(player, reply);
    }

    /**
     * The code is "ok" for every status except "rejected", which starts as invalid_request.
     * Callers overwrite code and reason afterwards when they need something more specific.
     */
    private static JsonObject result(String status, String requestId) {
        JsonObject result = new JsonObject();
        result.addProperty("status", status);
        result.addProperty("requestId", requestId);
        result.addProperty("code", status.equals("rejected") ? "invalid_request" : "ok");
        String reason = switch (status) {
            case "opened" -> tr("cadeditor.message.editormod.4ab47946e7");
            case "commit" -> tr("cadeditor.message.editormod.cf156a315a");
            case "saved" -> tr("cadeditor.message.editormod.1601f9aa9e");
            default -> tr("cadeditor.message.editormod.0fbd4b71b2");
        };
        result.addProperty("reason", reason);
        return result;
    }

    /**
     * The reply is recorded in history before serialising. If its UTF-8 form exceeds 16,777,216
     * bytes, a payload_too_large rejection with the same requestId is sent in its place, and the
     * log records the status actually sent.
     */
    private static void send(ServerPlayer player, JsonObject json) {
        EditorHistory.observe(json);
        String payload = json.toString();
        String status = json.get("status").getAsString();
        if (payload.getBytes(StandardCharsets.UTF_8).length > 16_777_216) {
            EditorWriteLog.warning("server.reply.oversize", json.get("requestId").getAsString(),
                    "status=" + status + " payload_chars=" + payload.length()
                            + " outcome_requires_reread=true");
            JsonObject error = result("rejected", json.get("requestId").getAsString());
            error.addProperty("code", "payload_too_large");
            error.addProperty("reason", tr("cadeditor.message.editormod.e9546cdf62"));
            payload = error.toString();
            status = "rejected";
        }
        Platform.get().send(player, new EditorPackets.Reply(payload));
        EditorWriteLog.event("server.reply.sent", json.get("requestId").getAsString(),
                "status=" + status + " payload_chars=" + payload.length());
    }

    /**
     * A non-negative inventoryIndex means a player-inventory slot, with menu and menuSlot null. -1
     * means menuSlot inside menu.
     */
    private record Target(int inventoryIndex, AbstractContainerMenu menu, Slot menuSlot) {
        ItemStack current(ServerPlayer player) {
            return inventoryIndex >= 0 ? player.getInventory().getItem(inventoryIndex)
                    : menuSlot.getItem();
        }

        /**
         * Finds the inventory-menu slot backed by the player's inventory at inventoryIndex,
         * keeping only menu indexes 1 to 45. If there is none, it throws a slot_invalid failure.
         */
        int creativeSlot(ServerPlayer player) {
            return player.inventoryMenu.slots.stream()
                    .filter(s -> s.container == player.getInventory()
                            && s.getContainerSlot() == inventoryIndex)
                    .mapToInt(s -> s.index)
                    .filter(i -> i >= 1 && i <= 45)
                    .findFirst()
                    .orElseThrow(() -> new EditorSessions.Failure("slot_invalid", tr("cadeditor.message.editormod.0e8d797329")));
        }

        /**
         * Builds the label and the item snapshot. Hotbar indexes 0 to 8 are shown one-based, so
         * index 0 reads as 1. Other inventory indexes and menu slot indexes are shown as they are.
         * The selected slot gets an extra suffix, and the stack's fingerprint is added under
         * "baseline".
         */
        JsonObject snapshot(ItemStack stack, ServerPlayer player, JsonObject identity) {
            String text = inventoryIndex >= 0
                    ? inventoryIndex < 9 ? tr("cadeditor.message.editormod.2bf6acf86f", inventoryIndex + 1) : tr("cadeditor.message.editormod.6b6ea484a9", inventoryIndex)
                    : tr("cadeditor.message.editormod.2e3a2a027e", menuSlot.index);
            if (inventoryIndex == player.getInventory().getSelectedSlot()) {
                text = text + tr("cadeditor.ui.worldplayer.ac19b9acb8");
            }
            JsonObject snapshot = StackCodec.snapshot(stack, player.registryAccess(), identity, text);
            snapshot.addProperty("baseline", EditorSessions.fingerprint(stack, player.registryAccess()));
            return snapshot;
        }
    }
}
