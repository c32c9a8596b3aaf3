/*
 * Checks whether the client can make hotbar edits through server commands, compiles one edit into
 * a single command, and sends it under a process-wide lease. requireAvailable checks the
 * connection, gamemaster permission, any pending lease, and whether the execute and item command
 * nodes are visible. send runs those checks, compiles the command, checks its length, starts the
 * session with a fresh context, records the lease and then sends. The three static fields are the
 * shared lease state: while the stored session is unconfirmed, a second request on the same
 * connection is blocked for up to ten seconds.
 */
package dev.pellano.editor.client;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorSessions;
import dev.pellano.editor.EditorWriteLog;

import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.item.ItemStack;

/** Client-owned Java Edition hotbar command validation, leasing, and session construction. */
public final class ClientInventoryCommands {
    /**
     * Session from the most recent send; it holds the lease only until it reports confirmed.
     */
    private static HotbarCommandSession inFlight;
    /**
     * Connection the lease was taken on. It is compared by identity, so after a reconnect the old
     * lease no longer blocks.
     */
    private static Object leaseConnection;
    /**
     * System.nanoTime deadline for the lease; it blocks only while now is strictly below it.
     */
    private static long leaseUntil;

    private ClientInventoryCommands() {}

    /**
     * Returns null instead of failing when disconnected. The context captures the connection,
     * level, player, open menu, that menu's state id and the slot's fingerprint at this moment.
     * The index goes through HotbarCommandCodec.requireSlot before the inventory is read.
     */
    public static HotbarCommandSession.Context context(Minecraft mc, int index) {
        if (mc.player == null || mc.level == null || mc.getConnection() == null) return null;
        HotbarCommandCodec.requireSlot(index);
        return new HotbarCommandSession.Context(
                mc.getConnection(), mc.level, mc.player, mc.player.containerMenu,
                mc.player.containerMenu.getStateId(),
                fingerprint(mc.player.getInventory().getItem(index), mc));
    }

    /**
     * An empty stack maps to a fixed marker string and is never passed to
     * EditorSessions.fingerprint. A non-empty stack needs mc.level to be set.
     */
    public static String fingerprint(ItemStack stack, Minecraft mc) {
        return stack.isEmpty() ? "empty-inventory-slot"
                : EditorSessions.fingerprint(stack, mc.level.registryAccess());
    }

    /**
     * Each check reports through EditorSessions.fail, in a fixed order. A disconnected client
     * therefore gets not_connected before any permission, lease or command check runs.
     */
    public static void requireAvailable(Minecraft mc) {
        if (mc.player == null || mc.level == null || mc.getConnection() == null) {
            EditorSessions.fail("not_connected",
                    EditorI18n.tr("cadeditor.message.clientinventorycommands.b78075b9f7"));
        }
        var permissions = mc.player.permissions();
        if (!permissions.hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
            EditorSessions.fail("command_unavailable",
                    EditorI18n.tr("cadeditor.message.clientinventorycommands.4c3c5e0d14"));
        }
        // Example: a lease taken at time T sets until to T+10s. A call at T+3s on the same
        // connection, with the session still unconfirmed, is blocked. After T+10s, after
        // confirmation, or on another connection, it passes.
        if (leaseBlocks(inFlight, mc.getConnection() == leaseConnection,
                System.nanoTime(), leaseUntil)) {
            EditorSessions.fail("request_pending",
                    EditorI18n.tr("cadeditor.message.clientinventorycommands.fbd7f99936"));
        }
        var root = mc.player.connection.getCommands().getRoot();
        requireCommands(root.getChild("execute") != null, root.getChild("item") != null);
    }

    /**
     * Pure helper: true only when all four conditions hold. A null session never blocks.
     */
    static boolean leaseBlocks(HotbarCommandSession session, boolean sameConnection,
                               long now, long until) {
        return session != null && sameConnection && !session.confirmed() && now < until;
    }

    /**
     * Both nodes must be visible. If either is missing, this gives the same command_unavailable
     * code and message as a missing permission.
     */
    public static void requireCommands(boolean execute, boolean item) {
        if (!execute || !item) {
            EditorSessions.fail("command_unavailable",
                    EditorI18n.tr("cadeditor.message.clientinventorycommands.4c3c5e0d14"));
        }
    }

    /**
     * Returns one of three translated hints: not connected, both commands visible, or at least one
     * missing.
     */
    public static String capabilityHint(Minecraft mc) {
        if (mc.player == null || mc.level == null || mc.getConnection() == null) {
            return EditorI18n.tr("cadeditor.message.clientinventorycommands.ef313e0f44");
        }
        var root = mc.player.connection.getCommands().getRoot();
        return root.getChild("execute") != null
                        && root.getChild("item") != null
                ? EditorI18n.tr("cadeditor.message.clientinventorycommands.358ee572e7")
                : EditorI18n.tr("cadeditor.message.clientinventorycommands.db8c1818da");
    }

    public static void send(Minecraft mc, HotbarCommandSession session, String id,
                            ItemStack original, ItemStack next) {
        // The preflight log runs before requireAvailable, so command visibility is recorded even
        // when the checks then fail. With no player, both flags are logged as false.
        var commands = mc.player == null ? null : mc.player.connection.getCommands().getRoot();
        EditorWriteLog.event("client.command.preflight", id,
                "inventory_index=" + session.index()
                        + " execute_visible=" + (commands != null
                        && commands.getChild("execute") != null)
                        + " item_visible=" + (commands != null
                        && commands.getChild("item") != null));
        requireAvailable(mc);
        String command;
        try {
            // Compile errors are logged under their own event and rethrown unchanged.
            command = HotbarCommandCodec.compile(
                    session.index(), original, next, mc.level.registryAccess());
        } catch (RuntimeException failure) {
            EditorWriteLog.failure("client.command.compile_rejected", id,
                    "inventory_index=" + session.index(), failure);
            throw failure;
        }
        // The length is checked before session.begin, so an oversized command never starts a
        // session or takes the lease.
        requireCommandLength(command);
        long now = System.nanoTime();
        // The session starts with a fresh context and the fingerprint of next, the expected item
        // after the edit. The same now also starts the lease.
        session.begin(context(mc, session.index()), id,
                fingerprint(next, mc), now);
        inFlight = session;
        leaseConnection = mc.getConnection();
        // 10_000_000_000 ns is a ten-second lease.
        leaseUntil = now + 10_000_000_000L;
        try {
            mc.player.connection.sendCommand(command);
            EditorWriteLog.event("client.command.sent", id,
                    "inventory_index=" + session.index()
                            + " command_chars=" + command.length()
                            + " menu_revision=" + mc.player.containerMenu.getStateId());
        } catch (RuntimeException failure) {
            EditorWriteLog.failure("client.command.send_failure", id,
                    "inventory_index=" + session.index(), failure);
            // On a send error the session is invalidated and the error rethrown. The lease fields
            // stay as just set.
            session.invalidate();
            throw failure;
        }
    }

    /**
     * Limits are 256 chars and 768 UTF-8 bytes. Example: 256 three-byte characters make exactly
     * 768 bytes and pass, while 257 characters of any kind fail on the char count.
     */
    static void requireCommandLength(String command) {
        int maxChars = 256;
        if (command.length() > maxChars
                || command.getBytes(StandardCharsets.UTF_8)
                .length > maxChars * 3) {
            EditorSessions.fail("command_too_long",
                    EditorI18n.tr("cadeditor.message.hotbarcommandcodec.toolong",
                            command.length(), maxChars));
        }
    }
}
