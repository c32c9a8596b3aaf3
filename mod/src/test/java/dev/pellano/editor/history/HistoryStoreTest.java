/*
 * Tests HistoryStore's journal file. Adds, edits and deletes made in one session are replayed when
 * a new store opens the same directory. Damaged journal lines are skipped and do not survive a
 * rewrite, and retention keeps only the newest records. The clock is passed in, so record times
 * are fixed.
 */
package dev.pellano.editor.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HistoryStoreTest {
    @TempDir Path dir;

    private static HistoryRecord draft(String action) {
        return HistoryRecord.draft("uuid-1", "Steve", action, "slot 1", "ok", "", "", "r", new JsonObject(), "", List.of());
    }

    @Test
    void journalReplaysAddsEditsAndDeletesAfterReopen() throws Exception {
        // Both opened stores share this clock, so times stay the same across the reopen.
        var clock = new AtomicLong(1_000);
        try (var store = HistoryStore.open(dir, HistorySettings.DEFAULT, clock::get)) {
            // Ids are given out in order, so these three records get ids 1, 2 and 3.
            store.add(draft("item.apply"));
            store.add(draft("world.apply"));
            store.add(draft("item.open"));
            store.edit(1, "checked", List.of("build"), "admin");
            // Id 99 does not exist, and deleting it along with id 2 does not fail.
            store.delete(List.of(2L, 99L), "admin");
        }
        // The edit is written to the journal as a line of its own with op "edit".
        assertTrue(Files.readString(dir.resolve(HistoryStore.FILE)).contains("\"op\":\"edit\""));
        try (var store = HistoryStore.open(dir, HistorySettings.DEFAULT, clock::get)) {
            // Three records were added and id 2 was deleted, which leaves 2.
            assertEquals(2, store.size());
            assertEquals("checked", store.get(1).orElseThrow().note());
            assertEquals(List.of("build"), store.get(1).orElseThrow().tags());
            // This asks for a page of one record starting at offset 0.
            var page = store.query(HistoryQuery.parse("action:item", 0, java.time.ZoneOffset.UTC), 0, 1);
            assertEquals(2, page.total());
            // Records 1 and 3 both match, and the page starts with the newest, id 3.
            assertEquals(3, page.records().getFirst().id);
            // New ids continue after the highest id used, so the next is 4 even though id 2 was
            // deleted.
            assertEquals(4, store.add(draft("item.apply")).id);
            // A purge that matches everything is refused.
            assertThrows(IllegalArgumentException.class, () -> store.purge(HistoryQuery.ALL, "admin"));
            // The purge returns the deleted ids in ascending order; every remaining record matches
            // action:item.
            assertEquals(List.of(1L, 3L, 4L), store.purge(HistoryQuery.parse("action:item", 0, java.time.ZoneOffset.UTC), "admin"));
        }
    }

    @Test
    void damagedLinesAreSkippedAndRetentionDropsOldest() throws Exception {
        // The journal starts with two bad lines: one that is not JSON and one with an unknown op.
        Files.writeString(dir.resolve(HistoryStore.FILE), "not json\n{\"op\":\"what\"}\n");
        // The fourth argument, 100, is the record limit this test checks.
        var settings = new HistorySettings(true, true, false, 100, 180);
        try (var store = HistoryStore.open(dir, settings, () -> 5_000)) {
            assertEquals(0, store.size());
            // i runs from 0 to 100, which adds 101 records, one more than the limit.
            for (int i = 0; i <= 100; i++) store.add(draft("a"));
            assertEquals(100, store.size());
            // Going over the limit dropped the oldest record, id 1.
            assertTrue(store.get(1).isEmpty());
        }
        // After close, the file no longer holds the line that was not JSON, so the journal was
        // written again without it.
        assertTrue(!Files.readString(dir.resolve(HistoryStore.FILE)).contains("not json"));
    }
}
