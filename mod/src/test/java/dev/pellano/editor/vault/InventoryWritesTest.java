/*
 * Tests InventoryWrites' per-player rate limit, which counts writes per whole second of a
 * nanosecond clock. It also tests how insert picks an empty slot: the first free one, one inside a
 * named region, or one named by index.
 */
package dev.pellano.editor.vault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonParser;
import dev.pellano.editor.EditorSessions;
import java.util.UUID;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class InventoryWritesTest {
    @Test
    void twentyWritesPerWholeSecondAndRefusalsKeepCounting() {
        // The player id is random, so no limiter state from another test applies.
        UUID player = UUID.randomUUID();
        // Twenty writes at nanoseconds 5_000_000_000 to 5_000_000_019 all fall in the same whole
        // second and are allowed.
        for (int i = 0; i < 20; i++) InventoryWrites.rateLimit(player, 5_000_000_000L + i);
        for (int i = 0; i < 2; i++) {
            // The last nanosecond of that same second is over the limit of 20, and a second
            // refusal fails the same way.
            var failure = assertThrows(EditorSessions.Failure.class, () -> InventoryWrites.rateLimit(player, 5_999_999_999L));
            assertEquals("rate_limited", failure.code);
        }
        // 6_000_000_000 starts a new whole second, so this write passes even right after the
        // refusals.
        InventoryWrites.rateLimit(player, 6_000_000_000L);
        // rateLimit is static, so the player's entry is removed here to keep it from reaching
        // other tests.
        InventoryWrites.remove(player);
    }

    @Test
    void insertFillsTheFirstEmptySlotOfTheRegionOrTheNamedEmptySlot() {
        var inventory = new SimpleContainer(36);
        // Slots 0 to 8 are filled, so slot 9 is the first empty one.
        for (int i = 0; i < 9; i++) inventory.setItem(i, new ItemStack(Items.STICK));
        ItemStack apple = new ItemStack(Items.APPLE, 3);
        // An empty options object puts the stack in the first empty slot, 9, and returns that
        // index.
        assertEquals(9, InventoryWrites.insert(inventory, apple, JsonParser.parseString("{}").getAsJsonObject()));
        var full = assertThrows(EditorSessions.Failure.class,
                () -> InventoryWrites.insert(inventory, apple, JsonParser.parseString("{\"slot\":\"hotbar\"}").getAsJsonObject()));
        assertEquals("inventory_full", full.code);
        var taken = assertThrows(EditorSessions.Failure.class,
                () -> InventoryWrites.insert(inventory, apple, JsonParser.parseString("{\"inventoryIndex\":9}").getAsJsonObject()));
        assertEquals("slot_changed", taken.code);
    }
}
