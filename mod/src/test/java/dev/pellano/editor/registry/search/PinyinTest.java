/*
 * Loads the pinyin table from the page's JavaScript data resource and checks full and
 * initial-letter keys, readings, detection of Han characters, matching and rank. A table that is
 * too small, or a missing stream, must fail with IOException.
 */
package dev.pellano.editor.registry.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import org.junit.jupiter.api.Test;

class PinyinTest {
    @Test
    void generatedTableMatchesReadingsInitialsAndRanks() throws IOException {
        var pinyin = new Pinyin(Pinyin.class.getResourceAsStream("/assets/cadeditor/ui/js/pinyin-data.js"));
        assertEquals("zhongguo", pinyin.key("中国", false));
        // With the flag set to true, the key uses only the initial letter of each reading.
        assertEquals("zg", pinyin.key("中国", true));
        // The first reading listed for this character is "lv".
        assertEquals("lv", pinyin.readings('绿')[0]);
        assertTrue(pinyin.hasHan("a中"));
        // Matching accepts the initials of all three characters.
        assertTrue(pinyin.matches("钻石剑", "zsj"));
        assertTrue(pinyin.matches("钻石剑", "zuanshi"));
        // A wrong reading of the first character does not match.
        assertTrue(pinyin.matches("钻石剑", "zhuanshi") == false);
        // Rank 0 is given when the query spells out the whole text.
        assertEquals(0, pinyin.rank("钻石", "zuanshi"));
        // Rank 1 is given when the query is a prefix of the spelled text, cut off in the middle of
        // a syllable.
        assertEquals(1, pinyin.rank("钻石剑", "zuansh"));
        // Rank 3 is given when the match starts after the first character.
        assertEquals(3, pinyin.rank("钻石剑", "shijian"));
        // Rank 4 is given when nothing matches.
        assertEquals(4, pinyin.rank("钻石剑", "tie"));
        assertFalse(pinyin.hasHan("abc"));
    }

    @Test
    void tooSmallTableIsRefused() {
        // A table with a single entry is refused as too small.
        assertThrows(IOException.class, () -> new Pinyin(new ByteArrayInputStream("{\"yi\": \"一\"}".getBytes())));
        // A null stream, as from a resource that is not found, is also refused with IOException.
        assertThrows(IOException.class, () -> new Pinyin(null));
    }
}
