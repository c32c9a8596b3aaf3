/*
 * Checks EditorWire framing: a large JSON payload splits into several frames that a Receiver joins
 * back into the exact text, while a small payload travels as a single frame. It also checks that a
 * frame arriving out of order throws and discards the partial transfer, and that requirePayload
 * rejects text above the size limit.
 */
package dev.pellano.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class EditorWireTest {
    /**
     * Builds a JSON object of 4000 random UUID strings, large enough to need more than one frame.
     */
    private static String large() {
        JsonArray ids = new JsonArray();
        for (int i = 0; i < 4000; i++) ids.add(UUID.randomUUID().toString());
        JsonObject json = new JsonObject();
        json.add("ids", ids);
        return json.toString();
    }

    @Test
    void largePayloadIsSplitAndJoinedBackExactly() {
        String json = large();
        List<String> frames = EditorWire.frames(json);
        assertTrue(frames.size() > 1);
        var receiver = new EditorWire.Receiver();
        // Every frame but the last yields null while the receiver is still collecting.
        for (int i = 0; i < frames.size() - 1; i++) assertNull(receiver.accept(frames.get(i)));
        assertEquals(json, receiver.accept(frames.getLast()));
        assertEquals(List.of("{\"op\":\"hello\"}"), EditorWire.frames("{\"op\":\"hello\"}"));
        // The same receiver, having finished the transfer, passes a single-frame message straight
        // through.
        assertEquals("{\"op\":\"hello\"}", receiver.accept("{\"op\":\"hello\"}"));
    }

    @Test
    void outOfOrderFrameResetsTheTransfer() {
        List<String> frames = EditorWire.frames(large());
        var receiver = new EditorWire.Receiver();
        assertNull(receiver.accept(frames.get(0)));
        // Skipping frame 1 throws; sending frame 1 afterwards also throws, showing the skip reset
        // the transfer rather than waiting for the missing piece.
        assertThrows(IllegalArgumentException.class, () -> receiver.accept(frames.get(2)));
        assertThrows(IllegalArgumentException.class, () -> receiver.accept(frames.get(1)));
        var tooLarge = assertThrows(EditorSessions.Failure.class,
                () -> EditorWire.requirePayload("x".repeat(EditorWire.MAX_JSON_BYTES + 1)));
        assertEquals("payload_too_large", tooLarge.code);
    }
}
