/*
 * Runs the client side of an item-editing session. A key press, the cade command or a screen key
 * picks a target stack, the editor page shows a JSON snapshot of it, and edits from the page are
 * written back over one of three routes. With the server link connected, open and apply requests
 * go out as JSON packets, and replies come back through receive; a reply can ask the client to
 * send a creative slot packet itself and then confirm. Without the link, a non-creative player on
 * inventory index 0–35 gets a command session that is polled each tick, and a creative player's
 * edit is sent as a creative slot packet and predicted locally. The fields hold one session at a
 * time and are cleared when the page closes or the client disconnects, and one shared ten-second
 * deadline times out opens and non-command writes.
 */
package dev.pellano.editor.client;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.oriel.mod.client.OrielScreen;
import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorPackets;
import dev.pellano.editor.EditorSessions;
import dev.pellano.editor.EditorWire;
import dev.pellano.editor.EditorWriteLog;
import dev.pellano.editor.StackCodec;
import dev.pellano.editor.StackComparison;
import dev.pellano.editor.platform.ClientPlatform;

import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

/** Client session: opens the item editor and relays its edits. */
public final class EditorClient {
    /**
     * Registered in onInitializeClient and read both by the screen key hook and by the tick loop
     * that drains clicks.
     */
    private KeyMapping key;
    /**
     * Reassembles packet payloads; accept returns null until a payload is complete. It is cleared
     * on disconnect so partial data is not joined to a later session.
     */
    private final EditorWire.Receiver transfer = new EditorWire.Receiver();
    /**
     * The open editor page. While it is non-null, open refuses to start a second session.
     */
    private OrielScreen screen;
    /**
     * Slot descriptor of the current session, with "kind" and either "index" or "menuId" plus
     * "index". Every apply must name this same slot.
     */
    private JsonObject slot;
    /**
     * The stack as last known. Decoding uses it as the base, and inventory checks compare the live
     * slot against it.
     */
    private net.minecraft.world.item.ItemStack original;
    /**
     * Fingerprint sent with apply and confirm requests. It is replaced after each save or local
     * prediction.
     */
    private String baseline;
    /**
     * Id of an open request that is still waiting for the server's reply. While set, it blocks
     * another open and is subject to the timeout.
     */
    private String opening;
    /**
     * Id of the single write in flight. apply refuses new edits while it is set, and only a reply
     * with this id is applied.
     */
    private String pending;
    /**
     * Stack written locally after an unconfirmed creative packet. tick compares the slot against
     * it and logs once on a mismatch.
     */
    private net.minecraft.world.item.ItemStack creativePrediction;
    private String creativeRequestId;
    private HotbarCommandSession commandSession;
    private CommandPage commandPage;
    /**
     * System.nanoTime limit, set 10_000_000_000 ns (10 s) ahead when an open or a non-command
     * write starts.
     */
    private long deadline;
    /**
     * Link state captured at open. apply fails as stale if ServerLink.connected() no longer agrees
     * with it.
     */
    private boolean connected;
    /**
     * Random id for each item session, shown in every trace line. It is "-" until the first item
     * open.
     */
    private String traceSession = "-";
    /**
     * nanoTime when the current write started. 0 makes elapsed() report -1.
     */
    private long writeStarted;
    /**
     * Screen shown when the open began. A server reply opens the page only if this screen is still
     * current.
     */
    private net.minecraft.client.gui.screens.Screen openingFrom;
    /**
     * Set by the command, or while the link is probing, so that tick calls open on the next tick.
     */
    private boolean openNextTick;
    /**
     * Menu to close on the next tick. It is closed only if it is still the player's containerMenu
     * at that time.
     */
    private net.minecraft.world.inventory.AbstractContainerMenu closeNextTick;
    // The packaged UI entry.
    private static final String PAGE = "cadeditor:ui/index.html";

    /**
     * Registers the translation lookup, lifecycle, key, command, screen-key, tick, packet and
     * disconnect hooks. Every callback shares this instance's session fields.
     */
    public void onInitializeClient() {
        EditorI18n.client(
                () -> net.minecraft.client.Minecraft.getInstance().options.languageCode,
                key -> {
                    var language = net.minecraft.locale.Language.getInstance();
                    // Returns null for a missing key instead of the key text that getOrDefault
                    // would give back.
                    return language.has(key) ? language.getOrDefault(key) : null;
                });
        EditorPageHost.initialize();
        ClientPlatform.get().onStarted(client -> {
            EditorKeyBindings.removeUnavailableLibraryHome(client);
            EditorToast.initialize();
        });
        WorldEditorClient.initialize();
        // Tells the vault client that the editor is busy while a page is shown, an open is waiting
        // for a reply, or the world editor is active.
        VaultClient.initialize(() -> screen != null || opening != null || WorldEditorClient.active());
        dev.pellano.editor.registry.RegistryBridge.initialize();
        EditorPageController.register();
        ClientPlatform.get().onStopping(client -> {
            EditorPrefs.flush();
            EditorPageHost.closeLog();
        });
        key = ClientPlatform.get().registerKey(new KeyMapping(
                "key.cadeditor.edit", InputConstants.KEY_I, EditorKeyBindings.CATEGORY));
        // The command only sets a flag. The open itself happens on the next tick, after command
        // execution has returned.
        ClientPlatform.get().onCommands(dispatcher -> dispatcher.register((LiteralArgumentBuilder) LiteralArgumentBuilder.literal("cade")
                .executes(context -> {
                    openNextTick = true;
                    return 1;
                })));
        // Returns false only after calling open, which consumes the key. Every other path returns
        // true and leaves the key to the screen.
        ClientPlatform.get().onScreenKey((current, event) -> {
            if (!(current instanceof AbstractContainerScreen<?>) || !key.matches(event)) {
                return true;
            }
            // A focused text field consumes the key.
            if (current.children().stream().anyMatch(widget
                    -> widget instanceof net.minecraft.client.gui.components.EditBox input
                           && input.canConsumeInput())) {
                return true;
            }
            open();
            return false;
        });
        ServerLink.initialize();
        HistoryClient.initialize();
        // Each tick runs in this order: the deferred menu close, the deferred open, the queued key
        // clicks, then the session checks in tick.
        ClientPlatform.get().onTick(client -> {
            if (closeNextTick != null) {
                // The field is cleared before closing so the close runs once. If the player has
                // since moved to another menu, that menu is left open.
                var closing = closeNextTick;
                closeNextTick = null;
                if (client.player != null && client.player.containerMenu == closing) client.player.closeContainer();
            }
            if (openNextTick) {
                openNextTick = false;
                open();
            }
            // Drains every queued press. Presses made while a screen is open are handled by the
            // screen key hook instead.
            while (key.consumeClick()) {
                // Only opens when no screen is shown.
                if (client.gui.screen() == null) open();
            }
            tick(client);
        });
        // Any failure while handling a packet is logged against the pending or opening id and is
        // not rethrown.
        ClientPlatform.get().receive(packet -> {
            try {
                receive(packet.json());
            } catch (RuntimeException failure) {
                EditorWriteLog.failure("client.receive.failure", pending != null ? pending : opening,
                        traceContext(), failure);
            }
        });
        // Drops partial transfers and forgets the session without sending a close request. A write
        // still in flight is only logged as pending.
        ClientPlatform.get().onDisconnect(client -> {
            transfer.clear();
            if (pending != null || opening != null) {
                EditorWriteLog.warning("client.disconnect.pending", pending != null ? pending : opening, traceContext());
            }
            EditorPrefs.flush();
            if (commandSession != null) commandSession.invalidate();
            commandSession = null;
            screen = null;
            slot = null;
            pending = null;
            opening = null;
            creativePrediction = null;
            closeNextTick = null;
            openNextTick = false;
        });
    }

    /**
     * Chooses what to edit. EditDispatch picks self, entity or block, which are handed to the
     * world editor; anything else opens the item editor for the hovered or held stack.
     */
    private void open() {
        var mc = net.minecraft.client.Minecraft.getInstance();
        // Only one session may exist at a time, so any open page, any waiting open, the world
        // editor or an editor screen already shown stops this call.
        if (mc.player == null || mc.level == null
                || screen != null || opening != null || WorldEditorClient.active() || mc.gui.screen() instanceof OrielScreen) return;
        // While the link is still probing, the open is retried on each tick until the state
        // settles.
        if (ServerLink.state() == ServerLink.State.PROBING) {
            openNextTick = true;
            return;
        }
        var hoveringSlot = mc.gui.screen() instanceof AbstractContainerScreen<?> hovered
            && hovered.hoveredSlot != null && hovered.hoveredSlot.hasItem();
        // Shift counts as held through the key binding or through either physical shift key.
        var shiftHeld = mc.options.keyShift.isDown()
            || InputConstants.isKeyDown(mc.getWindow(), InputConstants.KEY_LSHIFT)
            || InputConstants.isKeyDown(mc.getWindow(), InputConstants.KEY_RSHIFT);
        var action = EditDispatch.decide(hoveringSlot, shiftHeld, WorldEditorClient.hit(),
            mc.player.getMainHandItem().isEmpty());
        if (action == EditDispatch.Action.SELF) {
            WorldEditorClient.openSelf();
            return;
        }
        if (action == EditDispatch.Action.ENTITY || action == EditDispatch.Action.BLOCK) {
            WorldEditorClient.openTarget(action == EditDispatch.Action.ENTITY);
            return;
        }
        // A new trace id is made only for item sessions. World-editor routes above keep the
        // previous one.
        traceSession = UUID.randomUUID().toString();
        EditorWriteLog.event("client.open.begin", "-", traceContext());
        try {
            // Fails before any request is built if the packaged page is not in the resource
            // manager.
            if (mc.getResourceManager().getResource(
                    net.minecraft.resources.Identifier.parse(PAGE)).isEmpty()) {
                StackCodec.fail(EditorI18n.tr("cadeditor.message.editorclient.ee5083f71f"));
            }
            var target = new JsonObject();
            var stack = mc.player.getMainHandItem();
            // The default target is the main-hand stack, addressed by the selected hotbar index.
            int inventoryIndex = mc.player.getInventory().getSelectedSlot();
            if (mc.gui.screen() instanceof AbstractContainerScreen<?> container
                    && container.hoveredSlot != null && container.hoveredSlot.hasItem()) {
                // In the creative inventory, map the hovered slot to the player's inventory menu slot.
                var hovered = container.hoveredSlot;
                // Slots on the creative inventory screen are not the inventoryMenu slots, so the
                // hovered slot is mapped by its inventory slot number. If no match is found, the
                // hovered slot is kept.
                if (container instanceof net.minecraft.client.gui.screens.inventory
                        .CreativeModeInventoryScreen creative
                        && creative.isInventoryOpen() && hovered.container == mc.player.getInventory()) {
                    int containerSlot = hovered.getContainerSlot();
                    hovered = mc.player.inventoryMenu.slots.stream()
                        .filter(s -> s.container == mc.player.getInventory()
                            && s.getContainerSlot() == containerSlot)
                        .findFirst().orElse(hovered);
                }
                stack = hovered.getItem();
                if (hovered.container == mc.player.getInventory()) {
                    inventoryIndex = hovered.getContainerSlot();
                } else {
                    // -1 marks a menu target, so the inventory branch below is skipped.
                    inventoryIndex = -1;
                    // Only the player's open server menu can be addressed.
                    if (container.getMenu() != mc.player.containerMenu
                            || container.getMenu().containerId == 0) {
                        StackCodec.fail(EditorI18n.tr("cadeditor.message.editorclient.677ca19255"));
                    }
                    target.addProperty("kind", "menu");
                    target.addProperty("menuId", container.getMenu().containerId);
                    target.addProperty("index", hovered.index);
                }
            }
            // Example: hovering inventory slot 9 gives {kind: inventory, index: 9}. A slot in
            // another menu gives {kind: menu, menuId, index}, where index is the menu slot number.
            if (inventoryIndex >= 0) {
                target.addProperty("kind", "inventory");
                target.addProperty("index", inventoryIndex);
            }
            if (stack.isEmpty()) StackCodec.fail(EditorI18n.tr("cadeditor.message.editorclient.27e79c77fa"));
            // The link state is captured once, here. apply later checks that it has not changed.
            connected = ServerLink.connected();
            EditorWriteLog.event("client.open.target", "-", traceContext()
                    + " target=" + target + ' ' + stackSummary(stack));
            original = stack.copy();
            openingFrom = mc.gui.screen();
            if (connected) {
                // The page is not shown yet. receive shows it when the "opened" reply with this id
                // arrives.
                opening = "open-" + UUID.randomUUID();
                deadline = System.nanoTime() + 10_000_000_000L;
                var request = request("open", opening);
                request.add("slot", target);
                send(request);
            } else {
                slot = target;
                // A command session exists only for non-creative players on inventory index 0–35.
                // A creative player, a menu target (-1) or index 36 and above gets null.
                commandSession = mc.player.isCreative()
                    || inventoryIndex < 0 || inventoryIndex > 35
                    ? null : new HotbarCommandSession(inventoryIndex, commandContext(mc, inventoryIndex));
                // Builds the snapshot locally. The hint text depends on whether a command session
                // is available.
                var snapshot = StackCodec.snapshot(
                    stack, mc.level.registryAccess(), target,
                    commandSession != null
                        ? EditorI18n.tr("cadeditor.message.editorclient.c549ef87f3")
                        : EditorI18n.tr("cadeditor.message.editorclient.8ee99bea91")
                );
                // Non-creative players get a capability note: a fixed message without a command
                // session, or the command route's own hint with one.
                if (!mc.player.isCreative()) {
                    snapshot.addProperty("capability",
                        commandSession == null
                            ? EditorI18n.tr("cadeditor.message.editorclient.f82c05ef9a")
                            : ClientInventoryCommands.capabilityHint(mc));
                }
                show(snapshot);
            }
        } catch (RuntimeException e) {
            // Any failure aborts the open. opening is cleared so another open is allowed, and the
            // exception message is shown as a toast.
            EditorWriteLog.failure("client.open.failure", opening, traceContext(), e);
            opening = null;
            message(e.getMessage());
        }
    }

    /**
     * Shows the page for a snapshot, whether it came from the server reply or was built locally.
     * It also wires the page's apply messages and its close handling.
     */
    private void show(JsonObject item) {
        // Deep-copied so the session's slot stays separate from the JSON handed to the page.
        slot = StackCodec.object(item, "slot").deepCopy();
        // Uses the server-supplied baseline if there is one; otherwise it fingerprints original
        // locally. The value is written back so the page sees the same baseline.
        baseline = item.has("baseline") ? StackCodec.string(item, "baseline")
            : EditorSessions.fingerprint(original, net.minecraft.client.Minecraft.getInstance().level.registryAccess());
        item.addProperty("baseline", baseline);
        var data = new JsonObject();
        data.add("stack", item);
        // Stored preferences seed the UI.
        data.add("prefs", EditorPrefs.read());
        screen = EditorPageHost.open(PAGE, data);
        EditorWriteLog.event("client.page.opened", opening, traceContext());
        // Binds the command session to the document present now. If that document is null,
        // CommandPage binds the first non-null document it sees later.
        commandPage = commandSession == null ? null
            : new CommandPage(screen.driver().document());
        // owner is captured so that messages and state from a page that has been replaced are
        // ignored.
        var owner = screen;
        // Page messages are posted to the client thread with execute before apply runs.
        screen.driver().onMessage("apply", value -> net.minecraft.client.Minecraft.getInstance().execute(() -> {
            // Ignore messages once this page is no longer the current screen.
            if (screen == owner && net.minecraft.client.Minecraft.getInstance().gui.screen() == owner)
                apply(value);
        }))
            .onClose(() -> {
                // A write still in flight when the page closes has an unknown outcome, and it is
                // not retried.
                if (pending != null) {
                    EditorWriteLog.warning(
                        "client.page.close.pending", pending,
                        traceContext() + " outcome=unknown no_automatic_retry=true");
                }
                EditorPrefs.flush();
                // A close request is sent only for sessions opened through the server, and only
                // while the link is still up.
                if (connected && slot != null && ServerLink.connected()) {
                    var close = request("close", "close-" + UUID.randomUUID());
                    close.add("slot", slot);
                    send(close);
                }
                var mc = net.minecraft.client.Minecraft.getInstance();
                // Close the backing menu on the next tick unless the layer keeps it.
                if ((!(owner instanceof EditorLayerScreen layer) || !layer.keepsMenu())
                        && mc.player != null && mc.player.containerMenu != mc.player.inventoryMenu)
                    closeNextTick = mc.player.containerMenu;
                // Session state is cleared here so that open will accept a new session.
                if (commandSession != null) commandSession.invalidate();
                commandSession = null;
                screen = null;
                pending = null;
                creativePrediction = null;
                slot = null;
            });
    }

    /**
     * Validates a page edit, then writes it over the server, command or creative route. stage
     * names the current step for failure logs, ownsPending ensures the catch clears only a pending
     * id this call set, and creativeSent marks the point after which the outcome is unknown.
     */
    private void apply(com.google.gson.JsonElement value) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        String requestId = "";
        String stage = "client.apply.request";
        boolean ownsPending = false;
        boolean creativeSent = false;
        try {
            if (mc.player == null || mc.level == null) {
                EditorSessions.fail("not_allowed", EditorI18n.tr("cadeditor.message.editorclient.2d78653181"));
            }
            var edit = value.getAsJsonObject();
            requestId = StackCodec.string(edit, "requestId");
            ServerLink.requireSettled();
            // If the link changed since open, the route chosen at open no longer applies.
            if (this.connected != ServerLink.connected()) {
                EditorSessions.fail("session_stale", EditorI18n
                    .tr("cadeditor.message.editorclient.a6546a27ec"));
            }
            EditorWriteLog.event(stage, requestId, traceContext());
            if (commandSession != null && !commandDocumentCurrent()) EditorSessions.fail("session_stale",
                EditorI18n.tr("cadeditor.message.editorclient.a6546a27ec"));
            // Only one write may be in flight.
            if (pending != null) StackCodec.fail(EditorI18n.tr("cadeditor.ui.screens.9aa54f73a8"));
            // The edit must target the slot this session opened.
            if (!EditorSessions.sameSlot(slot, StackCodec.object(edit, "slot"))) {
                EditorSessions.fail("slot_invalid", EditorI18n.tr("cadeditor.message.editorclient.aa6e708556"));
            }
            stage = "client.apply.decode";
            // The edit is decoded against original, the last known stack.
            var next = StackCodec.decode(edit, mc.level.registryAccess(), original);
            stage = "client.apply.entity_validation";
            dev.pellano.editor.registry.EntitySchemaValidation
                .validateStack(next, mc.level);
            EditorWriteLog.event("client.apply.validated", requestId,
                traceContext() + ' ' + stackSummary(next));
            // pending is set only after all validation has passed. From here on, a failure clears
            // it.
            pending = requestId;
            writeStarted = System.nanoTime();
            ownsPending = true;
            // Command mode has no generic deadline; its session decides the outcome.
            if (commandSession == null) deadline = System.nanoTime() + 10_000_000_000L;
            if (connected) {
                stage = "client.apply.mod_transport";
                // Copied so the page's own message is left unchanged. The copy carries the
                // baseline from the open or the last save.
                var request = edit.deepCopy();
                request.addProperty("op", "apply");
                request.addProperty("baseline", baseline);
                send(request);
            } else {
                if (commandSession != null) {
                    stage = "client.apply.command_transport";
                    // Returns with pending still set. tick's pollCommand reports the result later.
                    ClientInventoryCommands.send(
                        mc, commandSession, requestId, original, next);
                    return;
                }
                stage = "client.apply.creative_preflight";
                if (!mc.player.isCreative()) {
                    EditorSessions.fail("not_connected", EditorI18n
                        .tr("cadeditor.message.editorclient.351e96b2c9"));
                }
                // The creative route can only write to the player's own inventory.
                if (!StackCodec.string(slot, "kind").equals("inventory")) {
                    EditorSessions.fail("not_allowed", EditorI18n
                        .tr("cadeditor.message.editorclient.1fd4c4d923"));
                }
                // The index is bounded to 0 through the inventory size minus one.
                int index = StackCodec.integer(slot, "index", 0,
                    mc.player.getInventory().getContainerSize() - 1);
                // Refuses to overwrite a slot whose stack no longer matches the one the page was
                // opened with.
                if (!sameInventoryItem(mc, index, "local-apply")) {
                    EditorSessions.fail("item_changed", EditorI18n
                        .tr("cadeditor.message.editorclient.9cf4742c78", index));
                }
                // Find the inventory menu slot that holds this inventory index.
                var creativeSlot = mc.player.inventoryMenu.slots.stream()
                    .filter(s -> s.container == mc.player.getInventory()
                        && s.getContainerSlot() == index)
                    .mapToInt(s -> s.index)
                    .filter(i -> i >= 1 && i <= 45)
                    .findFirst().orElseThrow();
                stage = "client.apply.creative_send";
                mc.player.connection.send(new net.minecraft.network.protocol.game
                    .ServerboundSetCreativeModeSlotPacket(creativeSlot, next));
                // From here on a failure leaves the outcome unknown.
                creativeSent = true;
                EditorWriteLog.event(
                    "client.creative.sent", requestId,
                    traceContext() + " packet=ServerboundSetCreativeModeSlotPacket " +
                        "inventory_index=" + index + " creative_slot=" + creativeSlot + ' ' +
                        stackSummary(next) + " confirmation=none");
                stage = "client.apply.creative_prediction";
                // The edit is applied to the local inventory because the server sends no
                // confirmation for this packet.
                mc.player.getInventory().setItem(index, next.copy());
                mc.player.getInventory().setChanged();
                // Predict the result locally; this packet gets no confirmation.
                original = next.copy();
                baseline = EditorSessions.fingerprint(original, mc.level.registryAccess());
                var submitted = request("apply", requestId);
                submitted.addProperty("status", "sent");
                submitted.addProperty("confirmed", false);
                submitted.addProperty("fingerprint", baseline);
                submitted.addProperty("code", "submitted");
                submitted.addProperty(
                    "reason",
                    EditorI18n.tr("cadeditor.message.editorclient.b2c95d4a97"));
                // pending is cleared at once because no reply will arrive. The page receives a
                // "submitted" result marked unconfirmed.
                pending = null;
                creativePrediction = next.copy();
                creativeRequestId = requestId;
                screen.driver().patch("result", submitted);
                EditorWriteLog.event(
                    "client.creative.local_prediction", requestId,
                    traceContext() + elapsed() + " inventory_index=" + index +
                        " outcome=submitted confirmed=false draft_retained=true");
            }
        } catch (RuntimeException e) {
            // After the packet has gone out, the reported code is result_unknown. Before that, the
            // code is the Failure's code or invalid_request.
            EditorWriteLog.failure(stage, requestId, traceContext(), e);
            if (ownsPending) {
                pending = null;
                    // The command session is invalidated only if it was holding a command for this
                    // write.
                    if (commandSession != null && commandSession.pending()) commandSession.invalidate();
            }
            if (creativeSent) {
                reject(requestId,
                    EditorI18n.tr("cadeditor.message.editorclient.b81514b363"),
                    "result_unknown");
            } else {
                reject(requestId, e.getMessage(), e instanceof EditorSessions.Failure failure
                    ? failure.code : "invalid_request");
            }
        }
    }

    /**
     * Builds the context the command session compares against, for the given inventory index.
     */
    private static HotbarCommandSession.Context commandContext(
        net.minecraft.client.Minecraft mc, int index) {
        return ClientInventoryCommands.context(mc, index);
    }

    /**
     * Compares the live inventory slot with original. On a mismatch it logs the item and its
     * component differences under the given phase label.
     */
    private boolean sameInventoryItem(
        net.minecraft.client.Minecraft mc, int index, String phase) {
        var actual = mc.player.getInventory().getItem(index);
        boolean same = StackComparison.matches(
            actual, original, mc.level.registryAccess());
        if (!same) org.slf4j.LoggerFactory.getLogger("EditorClient").warn(
            "[CAD-Editor-Recast] Item comparison mismatch phase={} inventory_index={} " +
                "item={} components={}",
            phase, index,
            net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(actual.getItem()),
            StackComparison.differences(actual, original, mc.level.registryAccess()));
        return same;
    }

    /**
     * Handles one inbound payload once all its chunks have arrived. ServerLink, history and vault
     * handlers get the decoded object first; each returns true if it consumed it. The world editor
     * comes next, and what remains is an open reply or a write reply.
     */
    private void receive(String json) {
        var complete = transfer.accept(json);
        if (complete == null) return;
        json = complete;
        var mc = net.minecraft.client.Minecraft.getInstance();
        // Replies that arrive with no player or level are dropped.
        if (mc.player == null || mc.level == null) {
            return;
        }
        var result = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
        var decoded = dev.pellano.editor.world.WorldWire.decode(result);
        if (ServerLink.receive(decoded)) return;
        if (HistoryClient.receive(decoded)) return;
        if (dev.pellano.editor.registry.VaultChannel.receive(decoded)) return;
        result = decoded;
        if (WorldEditorClient.receive(result)) return;
        String id = StackCodec.string(result, "requestId");
        String status = StackCodec.string(result, "status");
        EditorWriteLog.event("client.mod.reply", id, traceContext()
            + " status=" + status + " matches_open=" + id.equals(opening)
            + " matches_pending=" + id.equals(pending));
        // The reply to the waiting open. opening is cleared first, so a failure further down still
        // leaves opening free.
        if (opening != null && id.equals(opening)) {
            opening = null;
            if (!status.equals("opened")) {
                EditorWriteLog.warning("client.open.rejected", id,
                    traceContext() + " reason=" + StackCodec.string(result, "reason"));
                message(StackCodec.string(result, "reason"));
                return;
            }
            // If the user moved to another screen while waiting, the page is not shown.
            if (mc.gui.screen() != openingFrom) {
                EditorWriteLog.warning("client.open.screen_changed", id, traceContext());
                message(EditorI18n.tr("cadeditor.message.editorclient.7cc64761a1"));
                return;
            }
            var item = StackCodec.object(result, "item");
            // original becomes the server's copy of the item before the page is shown.
            original = StackCodec.decode(item, mc.level.registryAccess(), original);
            show(item);
            return;
        }
        // Only a reply to the current write is applied. For example, a late reply after a timeout
        // already cleared pending is ignored.
        if (screen == null || pending == null || !id.equals(pending)) return;
        try {
            // For "commit", the server asks this client to write the item with a creative slot
            // packet and then confirm it. pending stays set until the final reply.
            if (status.equals("commit")) {
                // Recheck that the slot still holds the opened item before sending.
                int index = StackCodec.integer(slot, "index", 0,
                    mc.player.getInventory().getContainerSize() - 1);
                // The commit is refused unless the player is creative and the slot still holds the
                // opened item.
                if (!mc.player.isCreative() || !sameInventoryItem(mc, index, "commit")) {
                    EditorSessions.fail("item_changed", EditorI18n
                        .tr("cadeditor.message.editorclient.7d870d6ccc"));
                }
                var next = StackCodec.decode(StackCodec.object(result, "item"),
                    mc.level.registryAccess(), original);
                // The slot number comes from the reply and is bounded to 1–45.
                var creativeSlot = StackCodec.integer(result, "creativeSlot", 1, 45);
                mc.player.connection.send(new net.minecraft.network.protocol.game
                    .ServerboundSetCreativeModeSlotPacket(creativeSlot, next));
                EditorWriteLog.event(
                    "client.creative.sent", id, traceContext() +
                        " packet=ServerboundSetCreativeModeSlotPacket inventory_index=" +
                        index + " creative_slot=" + creativeSlot + ' ' + stackSummary(next) +
                        " confirmation=mod_confirm");
                var confirm = request("confirm", id);
                confirm.add("slot", slot);
                confirm.addProperty("baseline", baseline);
                var committedItem = StackCodec.object(result, "item");
                // The commit baseline is the committed item's baseline if present, otherwise a
                // local fingerprint of the decoded stack.
                confirm.addProperty("commitBaseline",
                    committedItem.has("baseline")
                        ? StackCodec.string(committedItem, "baseline")
                        : EditorSessions.fingerprint(next, mc.level.registryAccess()));
                send(confirm);
                return;
            }
            // Every status other than commit ends the write.
            pending = null;
            if (status.equals("saved")) {
                EditorWriteLog.event("client.mod.saved", id, traceContext() + elapsed());
                var item = StackCodec.object(result, "item");
                original = StackCodec.decode(item, mc.level.registryAccess(), original);
                baseline = item.has("baseline") ? StackCodec.string(item, "baseline")
                    : EditorSessions.fingerprint(original, mc.level.registryAccess());
                // In creative mode the local inventory is also updated with the saved stack.
                if (mc.player.isCreative() && StackCodec.string(slot, "kind").equals("inventory")) {
                    int index = StackCodec.integer(slot, "index", 0,
                        mc.player.getInventory().getContainerSize() - 1);
                    mc.player.getInventory().setItem(index, original.copy());
                }
                screen.driver().patch("stack", item);
            }
            if (status.equals("rejected")) {
                EditorWriteLog.warning("client.mod.rejected", id, traceContext()
                    + " code=" + result.get("code") + " reason=" + result.get("reason"));
            }
            // The page receives the reply for every status that reaches this point, whether saved,
            // rejected or any other.
            screen.driver().patch("result", result);
        } catch (RuntimeException e) {
            EditorWriteLog.failure("client.mod.reply_apply", id, traceContext(), e);
            pending = null;
            // A failure while handling the reply ends the write and reports it to the page as
            // rejected.
            reject(id, e.getMessage(), e instanceof EditorSessions.Failure failure
                ? failure.code : "invalid_request");
        }
    }

    /**
     * Runs every tick. It polls the command session, watches a creative prediction, and enforces
     * the shared open and write deadline.
     */
    private void tick(net.minecraft.client.Minecraft mc) {
        EditorPrefs.tick();
        // The document check runs first and invalidates a stale session. pollCommand itself
        // reports only results for the current pending id.
        if (commandSession != null && commandDocumentCurrent()) pollCommand(commandSession,
            commandContext(mc, commandSession.index()), pending, System.nanoTime(), commandPage,
            screen.driver().document(), (outcome, requestId) -> {
            // On SAVED, the slot is re-read, and a reply shaped like a server "saved" reply is
            // built for the page.
            if (outcome == HotbarCommandSession.Outcome.SAVED) {
                original = mc.player.getInventory().getItem(commandSession.index()).copy();
                var item = StackCodec.snapshot(original, mc.level.registryAccess(), slot,
                    EditorI18n.tr("cadeditor.message.editorclient.9d1dbddcd3"));
                baseline = EditorSessions.fingerprint(original, mc.level.registryAccess());
                var result = request("apply", requestId);
                result.addProperty("status", "saved");
                result.add("item", item);
                screen.driver().patch("stack", item);
                screen.driver().patch("result", result);
                EditorWriteLog.event("client.command.saved", requestId, traceContext() + elapsed());
                pending = null;
            } else {
                EditorWriteLog.warning("client.command.unconfirmed", requestId, traceContext()
                    + elapsed() + " outcome=" + outcome);
                pending = null;
                reject(requestId,
                    EditorI18n.tr("cadeditor.message.editorclient.fd58058091"),
                    "result_unknown");
            }
        });
        if (creativePrediction != null && mc.player != null && slot != null) {
            int index = slot.get("index").getAsInt();
            var actual = mc.player.getInventory().getItem(index);
            // ItemStack.matches compares the item, count and components. After a mismatch the
            // prediction is dropped, so the warning is logged only once.
            if (!net.minecraft.world.item.ItemStack.matches(
                actual, creativePrediction)) {
                var predicted = creativePrediction;
                creativePrediction = null;
                try {
                    EditorWriteLog.warning(
                        "client.creative.changed_after_submission", creativeRequestId,
                        traceContext() + elapsed() + " inventory_index=" + index +
                            " actual_" + stackSummary(actual) + " differences=" +
                            StackComparison.differences(actual, predicted, mc.level.registryAccess()) +
                            " source_unknown=true reread_required=true");
                } catch (RuntimeException failure) {
                    EditorWriteLog.failure(
                        "client.creative.observation_failure", creativeRequestId,
                        traceContext(), failure);
                }
            }
        }
        // Command-mode writes are timed by their own session, not by this deadline.
        if (usesGenericTimeout(
            commandSession != null, opening, pending, System.nanoTime(), deadline)) {
            if (opening != null) {
                EditorWriteLog.warning("client.open.timeout", opening, traceContext() + " timeout_ms=10000");
                opening = null;
                message(EditorI18n.tr("cadeditor.message.editorclient.1bfe6cc818"));
            }
            if (pending != null) {
                EditorWriteLog.warning(
                    "client.apply.timeout", pending,
                    traceContext() + elapsed() + " outcome=" + "unknown " +
                        "permission_denial_not_proven=true");
                // The id is copied before pending is cleared, so the rejection names the write
                // that timed out.
                String id = pending;
                pending = null;
                reject(id,
                    EditorI18n.tr("cadeditor.message.editorclient.b5a4a694a5"),
                    "request_timeout");
            }
        }
    }

    /** Every command-mode session is bound to the document that opened it. */
    static final class CommandPage {
        /**
         * The bound document. It may be null until the first non-null document is accepted.
         */
        private Object document;
        /**
         * Once set, this never resets, so the session stays refused even if the original document
         * returns.
         */
        private boolean stale;
        /**
         * Ensures the page is told only once that its session went stale.
         */
        private boolean notified;

        CommandPage(Object document) {
            this.document = document;
        }

        /**
         * Example: constructed with null, accept(null) returns false and stays unbound. accept(d1)
         * binds d1 and returns true, accept(d1) returns true again, and accept(d2) marks the page
         * stale, after which even accept(d1) returns false.
         */
        boolean accept(Object current) {
            if (stale) return false;
            if (document == null) {
                document = current;
                return current != null;
            }
            if (document != current) stale = true;
            return !stale;
        }
    }

    /**
     * Returns true only while the page document is the one the command session is bound to. When
     * stale, it also invalidates the session and clears pending.
     */
    private boolean commandDocumentCurrent() {
        if (screen == null || commandPage == null) return false;
        if (commandPage.accept(screen.driver().document())) return true;
        if (commandPage.stale) {
            commandSession.invalidate();
            pending = null;
            // Tell the page once that its command session went stale.
            if (!commandPage.notified && screen.driver().document() != null) {
                EditorWriteLog.warning("client.command.document_stale",
                    commandSession.requestId(), traceContext());
                commandPage.notified = true;
                var state = new JsonObject();
                state.addProperty("stale", true);
                state.addProperty("reason", EditorI18n.tr(
                    "cadeditor.message.editorclient.b88115adf6"));
                screen.driver().patch("inventory_session", state);
            }
        }
        return false;
    }

    /** Poll one command session with a document bound before observation. */
    static void pollCommand(
        HotbarCommandSession session, HotbarCommandSession.Context current,
        String activeRequestId, long now, CommandPage page, Object document,
        java.util.function.BiConsumer<HotbarCommandSession.Outcome, String> result) {
        // A document mismatch invalidates the session before it can observe any inventory change.
        if (!page.accept(document)) {
            session.invalidate();
            return;
        }
        pollCommand(session, current, activeRequestId, now, result);
    }

    /**
     * observe runs on every call. The callback fires only for a final outcome whose request id
     * matches the session's own, so a null activeRequestId reports nothing.
     */
    static void pollCommand(
        HotbarCommandSession session, HotbarCommandSession.Context current,
        String activeRequestId, long now,
        java.util.function.BiConsumer<HotbarCommandSession.Outcome, String> result) {
        var outcome = session.observe(current, activeRequestId, now);
        if (outcome != HotbarCommandSession.Outcome.WAITING
                && activeRequestId != null && activeRequestId.equals(session.requestId())) {
            result.accept(outcome, activeRequestId);
        }
    }

    /**
     * Open requests and writes outside command mode time out on the shared deadline.
     */
    static boolean usesGenericTimeout(
        boolean commandMode, String opening, String pending, long now, long deadline) {
        // Example: command mode, no open and a pending write gives false whatever the deadline is.
        // A waiting open past the deadline gives true in either mode.
        return (opening != null || (!commandMode && pending != null)) && now > deadline;
    }

    private void reject(String requestId, String reason) {
        reject(requestId, reason, "invalid_request");
    }

    /**
     * The result goes to the page when one is open, otherwise to a toast. A null reason is
     * replaced by a fallback text.
     */
    private void reject(String requestId, String reason, String code) {
        EditorWriteLog.warning("client.apply.rejected", requestId,
            traceContext() + " code=" + code + " reason=" + reason);
        var result = new JsonObject();
        result.addProperty("status", "rejected");
        result.addProperty("requestId", requestId);
        result.addProperty("code", code);
        result.addProperty("reason", reason == null
            ? EditorI18n.tr("cadeditor.message.editorclient.728ba576db") : reason);
        if (screen != null) {
            screen.driver().patch("result", result);
        } else {
            message(reason);
        }
    }

    private static JsonObject request(String op, String requestId) {
        var result = new JsonObject();
        result.addProperty("op", op);
        result.addProperty("requestId", requestId);
        return result;
    }

    /**
     * The payload is checked by EditorWire.requirePayload before it is sent. The log records its
     * length, not its content.
     */
    private static void send(JsonObject request) {
        var json = request.toString();
        EditorWire.requirePayload(json);
        ClientPlatform.get().send(new EditorPackets.Request(json));
        EditorWriteLog.event("client.mod.sent", request.get("requestId").getAsString(),
            "op=" + request.get("op").getAsString() + " payload_chars=" + json.length());
    }

    /**
     * Example: writeStarted 0 gives " elapsed_ms=-1". A write started 2,500,000,000 ns ago gives "
     * elapsed_ms=2500".
     */
    private String elapsed() {
        return " elapsed_ms=" + (writeStarted == 0L ? -1L
            : (System.nanoTime() - writeStarted) / 1_000_000L);
    }

    /**
     * The route label is server_mod when connected, command when a command session exists, and
     * vanilla_creative otherwise. Player fields fall back to false or -1 when there is no player.
     */
    private String traceContext() {
        var mc = net.minecraft.client.Minecraft.getInstance();
        var player = mc.player;
        var route = this.connected ? "server_mod"
            : commandSession != null ? "command" : "vanilla_creative";
        return "session=" + traceSession + " route=" + route + " mod_channel=" + this.connected
            + " creative=" + (player != null && player.isCreative())
            + " infinite_materials=" + (player != null && player.hasInfiniteMaterials())
            + " gamemaster=" + (player != null && player.permissions()
                .hasPermission(net.minecraft.server.permissions.Permissions.COMMANDS_GAMEMASTER))
            + " integrated_server=" + (mc.getSingleplayerServer() != null)
            + " menu_id=" + (player == null ? -1 : player.containerMenu.containerId)
            + " menu_revision=" + (player == null ? -1 : player.containerMenu.getStateId());
    }

    /**
     * Returns "item=none" for a null stack, otherwise the registry key and the count.
     */
    private static String stackSummary(net.minecraft.world.item.ItemStack stack) {
        return stack == null ? "item=none"
            : "item=" + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem())
                + " count=" + stack.getCount();
    }

    /**
     * A null text is replaced by a fallback message, so the toast always has text.
     */
    private static void message(String text) {
        EditorToast.show(EditorToast.Level.ERROR,
                text == null ? EditorI18n.tr("cadeditor.message.editorclient.3ce26dbcac") : text);
    }
}
