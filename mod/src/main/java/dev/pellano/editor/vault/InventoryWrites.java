/*
 * Helpers shared by inventory write transactions: choosing how a give is carried out, a per-player
 * transaction counter, and placing one stack into an empty player inventory slot. The counter
 * lives in one static map shared by every caller; remove drops one player's window and clear drops
 * all of them.
 */
package dev.pellano.editor.vault;

import com.google.gson.JsonObject;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorSessions;
import dev.pellano.editor.StackCodec;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** Common helpers used by the inventory write transactions. */
public final class InventoryWrites {
    public enum GivePath { CREATIVE, SERVER, UNAVAILABLE }

    /** Creative wins; otherwise the server path is used only when the server side is installed. */
    public static GivePath givePath(boolean creative, boolean serverInstalled) {
        if (creative) return GivePath.CREATIVE;
        return serverInstalled ? GivePath.SERVER : GivePath.UNAVAILABLE;
    }

    private record Window(long second, int count) {}
    private static final Map<UUID, Window> WINDOWS = new HashMap<>();
    private InventoryWrites() {}

    /** Twenty transactions per fixed second. */
    public static void rateLimit(UUID player) { rateLimit(player, System.nanoTime()); }
    /**
     * Windows are whole seconds of System.nanoTime. A call in the same second as the stored window
     * adds one, and a call in any other second restarts at 1. The count is stored before the
     * check, so with 22 calls in one second the 21st and 22nd are both rejected and the window
     * keeps counting.
     */
    static void rateLimit(UUID player, long nanos) {
        long second = nanos / 1_000_000_000L;
        Window old = WINDOWS.get(player);
        int count = old != null && old.second == second ? old.count + 1 : 1;
        WINDOWS.put(player, new Window(second, count));
        if (count > 20) EditorSessions.fail("rate_limited", EditorI18n.tr("cadeditor.message.inventorywrites.d7b872fdb7"));
    }
    public static void remove(UUID player) { WINDOWS.remove(player); }
    public static void clear() { WINDOWS.clear(); }

    /** Puts the stack in the first empty slot of the region, or in the requested slot if that slot is still empty. */
    public static int insert(Container inventory, ItemStack stack, JsonObject request) {
        if (stack.isEmpty()) EditorSessions.fail("invalid_stack", EditorI18n.tr("cadeditor.message.inventorywrites.1157951e09"));
        // A request without slot is treated as inventory; any value other than inventory or hotbar
        // is rejected.
        String slot = request.has("slot") ? StackCodec.string(request, "slot") : "inventory";
        if (!slot.equals("inventory") && !slot.equals("hotbar")) EditorSessions.fail("unsupported_slot", EditorI18n.tr("cadeditor.message.inventorywrites.bf170e5031"));
        int result = -1;
        if (!request.has("inventoryIndex")) {
            // hotbar searches indexes 0 to 8. inventory searches 9 up to 35, or stops sooner when
            // the container has fewer than 36 slots. The first empty index found wins.
            int start = slot.equals("hotbar") ? 0 : 9;
            int end = slot.equals("hotbar") ? 9 : Math.min(36, inventory.getContainerSize());
            for (int index = start; index < end; ++index) if (inventory.getItem(index).isEmpty()) { result = index; break; }
            if (result < 0) EditorSessions.fail("inventory_full", EditorI18n.tr("cadeditor.message.inventorywrites.5a718ad73d"));
        } else {
            // An explicit inventoryIndex skips the region search and accepts 0 to min(35, size -
            // 1) whatever slot says, but the target slot must still be empty.
            result = StackCodec.integer(request, "inventoryIndex", 0, Math.min(35, inventory.getContainerSize() - 1));
            if (!inventory.getItem(result).isEmpty()) EditorSessions.fail("slot_changed", EditorI18n.tr("cadeditor.message.hotbarcommandcodec.503bbf077b"));
        }
        // A copy is stored, so the caller's stack object itself is not placed in the container.
        inventory.setItem(result, stack.copy());
        inventory.setChanged();
        return result;
    }
}
