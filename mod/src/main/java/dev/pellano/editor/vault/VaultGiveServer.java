/*
 * Server-side handler that gives a vault item stack to a survival player's inventory. give runs
 * rate limiting, the VAULT_GIVE permission check, a creative-mode reject, a connection check and
 * payload size and depth checks, then hands the request to the player's GiveReceipts entry with
 * write as the deferred action. write decodes and validates the stack, inserts it and builds the
 * reply, whose inventoryIndex give then uses to resend that slot to the client. RECEIPTS is static
 * per-player state dropped through remove or clear.
 */
package dev.pellano.editor.vault;

import com.google.gson.JsonObject;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorPermission;
import dev.pellano.editor.EditorPolicy;
import dev.pellano.editor.EditorSessions;
import dev.pellano.editor.EditorWire;
import dev.pellano.editor.ItemRules;
import dev.pellano.editor.StackCodec;
import dev.pellano.editor.registry.EntitySchemaValidation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class VaultGiveServer {
    /**
     * One GiveReceipts per player UUID, created on first give and kept until remove or clear.
     */
    private static final Map<UUID, GiveReceipts> RECEIPTS = new HashMap<>();

    private VaultGiveServer() {}

    public static void remove(UUID player) { RECEIPTS.remove(player); }

    public static void clear() { RECEIPTS.clear(); }

    public static JsonObject give(ServerPlayer player, JsonObject request) {
        InventoryWrites.rateLimit(player.getUUID());
        // Permission is checked before the creative reject.
        EditorPolicy.current().require(player, EditorPermission.VAULT_GIVE, "permission_denied");
        if (player.isCreative()) {
            EditorSessions.fail("creative_path_required", EditorI18n.tr("cadeditor.message.vaultgiveserver.df3c77632e"));
        }
        if (player.connection == null || !player.isAlive()) {
            EditorSessions.fail("not_connected", EditorI18n.tr("cadeditor.message.vaultgiveserver.6fac38444e"));
        }
        EditorWire.requirePayload(request.toString());
        VaultStore.checkDepth(request);
        // write is passed as a callback, so whether and when it runs is up to
        // GiveReceipts.execute; the reply used below is whatever execute returns.
        JsonObject reply = RECEIPTS.computeIfAbsent(player.getUUID(), ignored -> new GiveReceipts())
                .execute(request, () -> write(player, request));
        // Resyncs the player inventory menu and, when a different container is open, that menu
        // too, so the client view reflects the inserted stack.
        player.inventoryMenu.sendAllDataToRemote();
        if (player.containerMenu != player.inventoryMenu) {
            player.containerMenu.sendAllDataToRemote();
        }
        // The reply must carry inventoryIndex; the stack at that slot is copied into the packet so
        // later changes to the live stack do not alter it.
        int index = reply.get("inventoryIndex").getAsInt();
        player.connection.send(new ClientboundSetPlayerInventoryPacket(
                index, player.getInventory().getItem(index).copy()));
        return reply;
    }

    private static JsonObject write(ServerPlayer player, JsonObject request) {
        ItemStack stack;
        try {
            // Any runtime failure while reading or decoding the "stack" object becomes an
            // invalid_stack failure carrying the original message.
            stack = StackCodec.decode(StackCodec.object(request, "stack"), player.registryAccess());
        } catch (RuntimeException invalid) {
            throw new EditorSessions.Failure("invalid_stack", EditorI18n.tr("cadeditor.message.vaultgiveserver.1b69f35edc", invalid.getMessage()));
        }
        EntitySchemaValidation.validateStack(stack, player.level());
        ItemRules.check(player, ItemStack.EMPTY, stack);
        // InventoryWrites.insert chooses the slot and returns its index, which drives both this
        // reply and the client resync in give.
        int index = InventoryWrites.insert(player.getInventory(), stack, request);
        JsonObject reply = new JsonObject();
        reply.addProperty("op", "vault_give");
        reply.addProperty("requestId", StackCodec.string(request, "requestId"));
        reply.addProperty("status", "given");
        reply.addProperty("code", "ok");
        reply.addProperty("ok", true);
        reply.addProperty("confirmed", true);
        reply.addProperty("inventoryIndex", index);
        reply.addProperty("path", "server");
        JsonObject item = new JsonObject();
        item.addProperty("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        item.addProperty("count", stack.getCount());
        reply.add("item", item);
        // Indexes 0 to 8 pass a one-based number (index 3 gives 4); higher indexes pass index - 8
        // and the raw index, so 12 gives 4 and 12.
        reply.addProperty("reason", index < 9
                ? EditorI18n.tr("cadeditor.message.vaultgiveserver.45216fc6b9", index + 1)
                : EditorI18n.tr("cadeditor.message.vaultgiveserver.cc08d67454", index - 8, index));
        return reply;
    }
}
