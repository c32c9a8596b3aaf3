/*
 * Checks the per-player hello limit: four admits inside a ten-second window pass, a fifth is
 * refused, one passes again once the oldest slot ages out, and forget clears the player's history.
 */
package dev.pellano.editor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import org.junit.jupiter.api.Test;

class EditorHandshakeTest {
    @Test
    void fourHellosPerTenSeconds() {
        UUID player = UUID.randomUUID();
        long second = 1_000_000_000L;
        for (int i = 1; i <= 4; i++) assertTrue(EditorHandshake.admit(player, i * second));
        // At five seconds the window still holds the hellos from one to four, so the fifth is
        // refused.
        assertFalse(EditorHandshake.admit(player, 5 * second));
        assertTrue(EditorHandshake.admit(player, 11 * second)); // the slot of the first hello is free again
        EditorHandshake.forget(player);
        assertTrue(EditorHandshake.admit(player, 11 * second));
    }
}
