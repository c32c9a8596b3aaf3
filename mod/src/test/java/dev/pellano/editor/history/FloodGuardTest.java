/*
 * Tests that FloodGuard passes up to a set number of failed rows per time window, holds back
 * further ones while counting them, and emits one summary row through its callback once a later
 * window starts.
 */
package dev.pellano.editor.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class FloodGuardTest {
    /**
     * Only the outcome varies; the actor id "id-1" matches the actor passed to admit.
     */
    static HistoryRecord row(String outcome) {
        return HistoryRecord.draft("id-1", "Alex", "item.apply", "", outcome, "", "", "", new JsonObject(), "", List.of());
    }

    @Test
    void denialsPastTheLimitAreCountedIntoOneSummaryRow() {
        List<HistoryRecord> summaries = new ArrayList<>();
        // Limit 2 and window 1_000: at most two failed rows are passed per window, and any summary
        // rows go into the list.
        var guard = new FloodGuard(2, 1_000, summaries::add);
        var actor = new EditorHistory.Actor("id-1", "Alex", null, false);
        assertTrue(guard.admit(actor, row("denied"), 0));
        // Both "denied" and "rejected" count toward the same limit, so this second row uses it up.
        assertTrue(guard.admit(actor, row("rejected"), 10));
        // This third failure in the window is over the limit, so it is held back and counted
        // rather than written.
        assertFalse(guard.admit(actor, row("denied"), 20));
        assertFalse(guard.admit(actor, row("denied"), 30));
        assertTrue(guard.admit(actor, row("ok"), 40)); // successes are never held back
        assertTrue(summaries.isEmpty());
        assertTrue(guard.admit(actor, row("denied"), 1_000)); // a new window writes the summary first
        assertEquals(1, summaries.size());
        assertEquals("history.suppressed", summaries.getFirst().action);
        // The count is 2, for the rows held back at times 20 and 30; the admitted rows and the
        // success are not counted.
        assertEquals(2, summaries.getFirst().detail.get("suppressed").getAsInt());
    }
}
