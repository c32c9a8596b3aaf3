/*
 * Tests page services answered on the client. EditorPrefs stores drafts under validated keys,
 * keeps only correctly typed preference values, and writes them under the config folder on flush.
 * EditorPageTrace logs each valid stage with its elapsed milliseconds and remembers the last one,
 * and EditorChangelog answers an editor_changelog request from the bundled file.
 */
package dev.pellano.editor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import dev.oriel.mod.client.DocumentDriver;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Page services the client's own code answers: prefs and drafts, the page trace, the changelog. */
class EditorPageServicesTest {
    @TempDir Path config;

    @Test
    void prefsKeepTypedValuesAndDraftsAndPersistOnFlush() throws Exception {
        Path before = FabricLoader.getInstance().getConfigDir();
        // The config directory is redirected to the temp folder and restored in finally, so the
        // flushed prefs file lands there.
        FabricLoader.getInstance().setConfigDir(config);
        try {
            assertTrue(EditorPrefs.putDraft("item|0", "{id:\"minecraft:stone\"}"));
            // A world draft key needs a 64-character hex scope, as in the next line; not-a-scope
            // fails and putDraft returns false.
            assertFalse(EditorPrefs.putDraft("world|not-a-scope|x", "v"));
            assertTrue(EditorPrefs.validDraftKey("world|" + "ab".repeat(32) + "|block"));
            // The string given for uiScale is dropped, the boolean uiAnimations is kept, and the
            // empty drafts object leaves the existing draft in place.
            EditorPrefs.accept(JsonParser.parseString("{\"uiScale\":\"big\",\"uiAnimations\":false,\"drafts\":{}}"));
            var prefs = EditorPrefs.read();
            assertNull(prefs.get("uiScale"));
            assertFalse(prefs.get("uiAnimations").getAsBoolean());
            assertEquals("{id:\"minecraft:stone\"}", EditorPrefs.peekDraft("item|0"));
            EditorPrefs.flush();
            assertTrue(Files.readString(config.resolve("cadeditor/prefs.json")).contains("item|0"));
            assertTrue(EditorPrefs.clearDraft("item|0"));
            // After clearing, getDraft returns JSON null rather than Java null.
            assertTrue(EditorPrefs.getDraft("item|0").isJsonNull());
        } finally {
            FabricLoader.getInstance().setConfigDir(before);
        }
    }

    @Test
    void pageTraceLogsEachStageWithItsTimeAndKeepsTheLast() {
        // One mutable clock in nanoseconds feeds both the log and the trace, so the test controls
        // elapsed time.
        long[] now = {0};
        List<String> logged = new ArrayList<>();
        var log = new EditorUiLog(() -> now[0], (level, message) -> logged.add(level + " " + message));
        var trace = new EditorPageTrace(log, () -> now[0]);
        // 5,000,000 ns is reported as 5 ms in the logged line.
        now[0] = 5_000_000L;
        trace.accept(JsonParser.parseString("{\"stage\":\"scripts\"}"));
        // A non-string stage is ignored: nothing is logged and the last stage stays scripts.
        trace.accept(JsonParser.parseString("{\"stage\":7}"));
        // Draining the log delivers its queued messages to the list.
        log.drain();
        assertEquals("scripts", trace.lastStage());
        assertEquals(List.of("INFO page stage scripts at 5 ms"), logged);
    }

    @Test
    void changelogMessageAnswersFromTheBundledFile() {
        var driver = new DocumentDriver("cadeditor:ui/index.html", false);
        EditorChangelog.attach(driver);
        // The request carries only a requestId, and the answer is read back as the last patch the
        // driver sent under the same message name.
        driver.deliver("editor_changelog", JsonParser.parseString("{\"requestId\":\"r1\"}"));
        var answer = driver.lastPatch("editor_changelog").getAsJsonObject();
        assertEquals("ok", answer.get("status").getAsString());
        var release = answer.getAsJsonArray("releases").get(0).getAsJsonObject();
        // These values come from the bundled changelog: its first release is 1.0.0 with a count of
        // 3.
        assertEquals("1.0.0", release.get("version").getAsString());
        assertEquals(3, release.get("count").getAsInt());
    }
}
