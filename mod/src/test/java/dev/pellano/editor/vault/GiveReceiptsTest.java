/*
 * Tests GiveReceipts, which keeps the reply to each give request under its requestId. A retry with
 * the same content gets the stored reply back without running the writer again. The same requestId
 * sent with different content fails with request_id_conflict.
 */
package dev.pellano.editor.vault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.pellano.editor.EditorSessions;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class GiveReceiptsTest {
    @Test
    void aRetriedGiveReplaysItsReplyAndAReusedIdIsRefused() {
        var receipts = new GiveReceipts();
        // Counts how many times the writer runs; its value is used as the reply's inventoryIndex.
        var writes = new AtomicInteger();
        JsonObject request = JsonParser.parseString("{\"op\":\"vault_give\",\"requestId\":\"g1\",\"stack\":{\"id\":\"apple\"}}").getAsJsonObject();
        JsonObject first = receipts.execute(request, () -> {
            JsonObject reply = new JsonObject();
            reply.addProperty("inventoryIndex", writes.incrementAndGet());
            return reply;
        });
        // A deep copy is equal in content but is a separate object, and the writer throws if it is
        // called a second time.
        assertEquals(first, receipts.execute(request.deepCopy(), () -> { throw new AssertionError("written twice"); }));
        assertEquals(1, writes.get());
        JsonObject other = request.deepCopy();
        // Only the stack id changes; the requestId g1 stays the same.
        other.getAsJsonObject("stack").addProperty("id", "stick");
        var conflict = assertThrows(EditorSessions.Failure.class, () -> receipts.execute(other, JsonObject::new));
        assertEquals("request_id_conflict", conflict.code);
    }
}
