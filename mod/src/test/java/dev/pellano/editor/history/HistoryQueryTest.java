/*
 * Tests HistoryQuery's text parser, its JSON round trip and its matching of records. Every parse
 * gets a fixed clock, NOW, and the UTC zone, so relative and date bounds turn into known
 * millisecond values.
 */
package dev.pellano.editor.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.time.ZoneOffset;
import java.util.List;
import org.junit.jupiter.api.Test;

class HistoryQueryTest {
    /**
     * The fixed current time in milliseconds that relative bounds such as since:30m are measured
     * back from.
     */
    private static final long NOW = 10_000_000L;

    @Test
    void parsesKeysTimesAndFreeText() {
        var q = HistoryQuery.parse("player:Steve action:item result:DENIED since:30m until:2026-11-02 Big  chest",
                NOW, ZoneOffset.UTC);
        // player: fills the actor field, and values are lower-cased, so Steve becomes steve.
        assertEquals("steve", q.actor());
        assertEquals("item", q.action());
        // result: fills outcome, and DENIED is lower-cased as well.
        assertEquals("denied", q.outcome());
        // 30m is 1_800_000 ms, and 10_000_000 - 1_800_000 = 8_200_000.
        assertEquals(8_200_000L, q.since());
        assertEquals(1_793_577_600_000L, q.until());
        // The words that are not keys are joined into the free text, lower-cased, and the double
        // space becomes a single space.
        assertEquals("big chest", q.text());
        // 3h is 10_800_000 ms, which is more than NOW, so since becomes 1 rather than a negative
        // number.
        assertEquals(1, HistoryQuery.parse("since:3h", NOW, ZoneOffset.UTC).since());
        assertTrue(HistoryQuery.parse("  ", NOW, ZoneOffset.UTC).isEmpty());
        // A since value that is neither a duration nor a date is rejected.
        assertThrows(IllegalArgumentException.class, () -> HistoryQuery.parse("since:yesterday", NOW, ZoneOffset.UTC));
        assertThrows(IllegalArgumentException.class, () -> HistoryQuery.parse("outcome:maybe", NOW, ZoneOffset.UTC));
    }

    @Test
    void jsonFilterRoundTripsAndRejectsUnknownKeysAndTypes() {
        // actor: and tag: are also accepted as keys, next to player: above.
        var q = HistoryQuery.parse("actor:alex tag:build text", NOW, ZoneOffset.UTC);
        // Converting to JSON and back gives a query equal to the original.
        assertEquals(q, HistoryQuery.fromJson(q.toJson()));
        assertThrows(IllegalArgumentException.class, () -> HistoryQuery.fromJson(JsonParser.parseString("{\"who\":\"a\"}")));
        // A known key with a value that is not a string is also rejected.
        assertThrows(IllegalArgumentException.class, () -> HistoryQuery.fromJson(JsonParser.parseString("{\"actor\":1}")));
    }

    @Test
    void matchesActionPrefixTimeWindowAndText() {
        // withIdentity gives the record id 5 and time 5_000; the window checks below test against
        // that time.
        var record = HistoryRecord.draft("uuid-1", "Steve", "item.apply", "slot 3", "ok", "", "", "r1",
                new JsonObject(), "", List.of()).withIdentity(5, 5_000);
        // Values match without regard to case, and target:SLOT matches the record's target "slot
        // 3".
        assertTrue(HistoryQuery.parse("action:item player:STEVE target:SLOT", NOW, ZoneOffset.UTC).matches(record));
        // An action matches only on whole dot-separated parts: item matches item.apply, but ite
        // does not.
        assertFalse(HistoryQuery.parse("action:ite", NOW, ZoneOffset.UTC).matches(record));
        // The until bound is exclusive, so a record at exactly 5_000 falls outside [0, 5_000).
        assertFalse(new HistoryQuery("", "", "", "", "", "", 0, 5_000).matches(record));
        // The since bound is inclusive, so the record at 5_000 is inside [5_000, 5_001).
        assertTrue(new HistoryQuery("", "", "", "", "", "", 5_000, 5_001).matches(record));
    }
}
