/*
 * Opens the item page once, then checks the page services in a fixed order, calling some of them
 * through typed page messages and some through the open screen's live DOM. Test 2 depends on the
 * stage that test 1 logged. Test 5 sends drafts as the writer that the page's script reports. Test
 * 6 closes the item page and opens the vault page, where it retries while the vault loads.
 */
package dev.pellano.editor.examples;

import static dev.pellano.editor.examples.StartOutput.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import dev.oriel.engine.dom.Document;
import dev.oriel.engine.dom.Element;
import dev.oriel.engine.input.TextSelection;
import dev.oriel.mod.client.OrielScreen;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Page services of the client start: the page's trace and recovery preview, sound preview, DOM events, toasts; drafts. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FabricClientPageServicesTest {
    static final StartOutput OUT = new StartOutput();
    static FabricClientExample example;

    @BeforeAll
    static void start() throws Exception {
        Path game = Files.createTempDirectory("cadeditor-page");
        System.setProperty("cadeditor.vault.dir", game.resolve("vault").toString());
        example = new FabricClientExample(OUT.stream);
        example.start(Path.of(System.getProperty("fabric.jar")), game, "creative");
        type("item 0 {id:\"minecraft:stone\",count:1}", "select 0", "key I");
    }

    static String type(String... lines) {
        return OUT.type(example::input, lines);
    }

    @Test @Order(1)
    void editorReadyStageIsLoggedWithItsTime() throws Exception {
        // The page log is written by a thread of its own, to the game's log (here slf4j-simple on stderr).
        var log = new ByteArrayOutputStream();
        // Replaces stderr with a stream that passes every write on to the real stderr and also
        // copies it into log. The copy is synchronized because the log thread writes while this
        // thread reads, and stderr is restored in finally.
        PrintStream err = System.err;
        System.setErr(new PrintStream(OutputStream.nullOutputStream(), true, StandardCharsets.UTF_8) {
            @Override public void write(byte[] b, int off, int len) {
                err.write(b, off, len);
                synchronized (log) { log.write(b, off, len); }
            }
        });
        try {
            type("page editor_ready {\"stage\":\"store ready\"}");
            // Polls every 50 ms, 40 times, so it waits up to about 2 s for the stage line.
            for (int i = 0; i < 40 && !log.toString(StandardCharsets.UTF_8).contains("page stage store ready at "); i++) Thread.sleep(50);
        } finally {
            System.setErr(err);
        }
        // The (?s) flag lets .* span line breaks, and the stage time must be a whole number
        // followed by " ms".
        assertTrue(log.toString(StandardCharsets.UTF_8).matches("(?s).*CAD-Editor-Recast\\] page stage store ready at \\d+ ms.*"), log.toString());
    }

    @Test @Order(2)
    void recoveryPreviewShowsTheLastStageTheTraceReached() throws Exception {
        // The page-recovery mixin draws the panel in place of the page: its name as title, then its last stage.
        String out = type("page editor_recovery_preview {}");
        // The panel's second line shows "store ready", the stage that test 1 logged.
        assertTrue(out.contains("[frame] fill 0,0,854,480 #e0101010 | text 16,160 cadeditor:ui/index.html | text 16,188 store ready"), out);
    }

    @Test @Order(3)
    void soundPreviewPlaysSeeksAndStopsOnTheNullOutput() throws Exception {
        // The game's sound events; their files are blank placeholders (3 s), played on OpenAL's null output.
        String out = type("page sound_preview {\"action\":\"play\",\"id\":\"minecraft:ui.button.click\",\"volume\":0.5}");
        JsonObject first = line(out, "[patch sound_preview] ");
        assertEquals("playing", first.get("state").getAsString(), out);
        assertEquals(3.0, first.get("duration").getAsDouble(), 0.01, out);
        out = type("wait 200", "tick 5");
        JsonObject later = line(out, "[patch sound_preview] ");
        // After the 200 ms wait and five ticks, the playback position must have moved forward.
        assertTrue(later.get("position").getAsDouble() > first.get("position").getAsDouble(), out);
        out = type("page sound_preview {\"action\":\"seek\",\"id\":\"minecraft:ui.button.click\",\"position\":1.5}", "tick 5");
        assertTrue(line(out, "[patch sound_preview] ").get("position").getAsDouble() >= 1.5, out);
        // An id that names no sound event is refused; the sound playing goes on.
        out = type("page sound_preview {\"action\":\"play\",\"id\":\"minecraft:no.such.sound\"}");
        JsonObject refused = line(out, "[patch sound_preview] ");
        // The refusal comes back as a message key in the error field, while the state still
        // reports playing.
        assertEquals("cadeditor.message.editorsoundpreview.ca3cbaa0bd", refused.get("error").getAsString(), out);
        assertEquals("playing", refused.get("state").getAsString(), out);
        // A second sound (streamed) replaces the first: one channel stays, its duration read from the file.
        type("page sound_preview {\"action\":\"play\",\"id\":\"minecraft:music_disc.cat\"}");
        // A streamed sound's duration is read from its file later, so the test ticks up to 40
        // rounds until a duration of 3.0 is printed.
        out = OUT.await("the streamed sound's duration", 40, o -> o.contains("\"duration\":3.0"), o -> example.input("tick 5"));
        JsonObject second = line(out, "[patch sound_preview] ");
        assertEquals("minecraft:music_disc.cat", second.get("id").getAsString(), out);
        assertEquals("playing", second.get("state").getAsString(), out);
        assertEquals(3.0, second.get("duration").getAsDouble(), 0.01, out);
        // Only one channel remains, which shows that the second sound replaced the first.
        assertEquals(1, Minecraft.getInstance().getSoundManager().soundEngine.instanceToChannel.size());
        out = type("page sound_preview {\"action\":\"stop\"}");
        assertEquals("stopped", line(out, "[patch sound_preview] ").get("state").getAsString(), out);
        assertTrue(Minecraft.getInstance().getSoundManager().soundEngine.instanceToChannel.isEmpty());
    }

    @Test @Order(4)
    void pageControllerAnswersTheEditorsDomEvents() {
        // Reads the live DOM of the open page's driver directly, without going through a typed
        // page message.
        Document doc = ((OrielScreen) Minecraft.getInstance().screen).driver().document();
        Element root = doc.documentElement();
        assertEquals("ready", root.getAttribute("data-editor-controller"));
        Element body = doc.querySelector("body");
        // ed:code-indent: a selection over two lines is indented by two spaces each.
        Element code = body.appendChild(new Element("textarea"));
        code.setValue("a\nb");
        // The selection from 0 to 3 covers all of "a\nb", so both lines get two spaces, and the
        // request attribute is then removed.
        TextSelection.select(code, 0, 3);
        code.setAttribute("data-code-indent", "in");
        doc.dispatchEvent("ed:code-indent", code);
        assertEquals("  a\n  b", code.value());
        assertTrue(!code.hasAttribute("data-code-indent"));
        // ed:code-edit: the replace edit of the request attribute.
        code.setAttribute("data-code-edit", "{\"from\":0,\"to\":2,\"text\":\"x\",\"selStart\":0,\"selEnd\":1}");
        doc.dispatchEvent("ed:code-edit", code);
        assertEquals("xa\n  b", code.value());
        // ed:tabs: each indicator bar moves under the tab its selector names.
        Element tab = body.appendChild(new Element("button"));
        tab.setAttribute("id", "tab2");
        Element bar = body.appendChild(new Element("div"));
        bar.setAttribute("data-ed-indicator", "#tab2");
        // The indicator names its tab by the selector "#tab2", and the handler records that tab's
        // id in data-indicator-at.
        doc.dispatchEvent("ed:tabs", root);
        assertEquals("tab2", bar.getAttribute("data-indicator-at"));
        // With reduced motion, ed:toggle and ed:count apply their end state at once.
        root.setAttribute("data-motion", "reduced");
        Element section = body.appendChild(new Element("section"));
        Element content = section.appendChild(new Element("div"));
        content.setAttribute("data-ed-open", "true");
        doc.dispatchEvent("ed:toggle", content);
        assertTrue(section.hasClass("m-open"));
        // With reduced motion the open state is written at once: full height, full opacity and
        // visible overflow.
        assertEquals("height:auto;opacity:1;overflow:visible;", content.getAttribute("style"));
        Element number = body.appendChild(new Element("span"));
        number.setAttribute("data-ed-from", "0");
        // Counting from 0 to 12.6 ends on 12.6, shown rounded to 13 with the % suffix, so the text
        // is "13%".
        number.setAttribute("data-ed-to", "12.6");
        number.setAttribute("data-ed-suffix", "%");
        doc.dispatchEvent("ed:count", number);
        assertEquals("13%", number.textContent());
    }

    @Test @Order(5)
    void draftsAreWrittenUnderThePagesWriterInOrder() {
        // A put from the writer "me" is rejected because the page's script names a different
        // writer.
        String out = type("page drafts {\"op\":\"put\",\"key\":\"item|0\",\"writer\":\"me\",\"seq\":1,\"value\":\"a\"}");
        assertEquals("rejected", line(out, "[patch drafts.result] ").get("status").getAsString(), out);
        // The writer the page's script answered (JSON text, quotes included).
        String writer = out.substring(out.indexOf("[script draft-owner] ") + 21).lines().findFirst().orElseThrow();
        // Puts with seq 1 and then seq 2 from the right writer are both accepted, so a get returns
        // v2.
        for (int seq = 1; seq <= 2; seq++) {
            out = type("page drafts {\"op\":\"put\",\"key\":\"item|0\",\"writer\":" + writer + ",\"seq\":" + seq
                    + ",\"value\":\"v" + seq + "\"}");
            assertEquals("accepted", line(out, "[patch drafts.result] ").get("status").getAsString(), out);
        }
        out = type("page drafts {\"op\":\"get\",\"key\":\"item|0\"}");
        assertEquals("v2", line(out, "[patch drafts.result] ").get("value").getAsString(), out);
    }

    @Test @Order(6)
    void vaultGiveShowsAToast() throws InterruptedException {
        // ESC closes the item page and the command opens the vault page.
        type("key ESC", "/cadeditor vault", "tick");
        String give = "page vault {\"requestId\":\"g1\",\"op\":\"give\",\"slot\":\"inventory\","
                + "\"stack\":{\"id\":\"minecraft:apple\",\"count\":3,\"comps\":{},\"removed\":{}}}";
        example.input(give);
        // The vault loads off-thread when the page opens: until then it answers NOT_READY, as the page retries.
        String out = OUT.await("vault give", 60, o -> given(o).filter(j -> j.has("path")).isPresent(), o -> {
            if (given(o).filter(j -> j.has("loading")).isPresent()) example.input(give);
            example.input("tick");
        });
        JsonObject toast = line(out, "[toast] ");
        assertEquals("ok", toast.get("level").getAsString(), out);
        // The toast's text is the reason given in the give answer.
        assertEquals(given(out).orElseThrow().get("reason").getAsString(), toast.get("text").getAsString(), out);
        assertTrue(toast.get("seq").getAsInt() > 0 && toast.get("animations").getAsBoolean(), out);
    }

    static Optional<JsonObject> given(String out) {
        return StartOutput.answer(out, "[patch vault.result] ", "g1");
    }
}
