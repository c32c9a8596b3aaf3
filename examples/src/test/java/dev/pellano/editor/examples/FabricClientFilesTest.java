/*
 * Opens the item page for a stone stack once for the class, then checks page services that read a
 * file chosen in the file dialog. Typing "pick" with a path sets what that dialog returns. The
 * vault directory is moved under the temporary game directory before the client starts. The two
 * tests are unordered and rely only on the page opened at start. The client is stopped after all
 * tests.
 */
package dev.pellano.editor.examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Files picked in SDL's dialog: the client start answers the dialog with the path typed after "pick". */
class FabricClientFilesTest {
    static final StartOutput OUT = new StartOutput();
    static FabricClientExample example;
    static Path game;

    @BeforeAll
    static void start() throws Exception {
        game = Files.createTempDirectory("cadeditor-files");
        // Set before start so the vault is created under the temporary game directory.
        System.setProperty("cadeditor.vault.dir", game.resolve("vault").toString());
        example = new FabricClientExample(OUT.stream);
        example.start(Path.of(System.getProperty("fabric.jar")), game, "creative");
        // The page must be open before any page message, and both tests send page messages.
        type("item 0 {id:\"minecraft:stone\",count:1}", "select 0", "key I");
    }

    @AfterAll
    static void stop() {
        example.stop();
    }

    /** Types the lines, then ticks until a patch of the key answers the request (the dialog and the reading run off-thread). */
    static JsonObject answer(String key, String requestId, String... lines) throws InterruptedException {
        // Sends the lines without reading their output, then polls up to 100 rounds with a tick
        // each round. The JSON is parsed again from the final output so it can be returned.
        for (String line : lines) example.input(line);
        String out = OUT.await(key + " answer to " + requestId, 100,
                o -> StartOutput.answer(o, "[patch " + key + "] ", requestId).isPresent(), o -> example.input("tick"));
        return StartOutput.answer(out, "[patch " + key + "] ", requestId).orElseThrow();
    }

    static String type(String... lines) {
        return OUT.type(example::input, lines);
    }

    @Test
    void imageArtChoosesThePickedImageAndRendersItAsLines() throws Exception {
        // An 8 by 4 image whose left 4 by 4 half is red while the rest keeps the zero pixel value,
        // so the chosen image reports a width of 8.
        var image = new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 4; x++) for (int y = 0; y < 4; y++) image.setRGB(x, y, 0xFF0000);
        Path png = game.resolve("art.png");
        ImageIO.write(image, "png", png.toFile());
        // The pick line comes before the choose request, so the dialog answers with this PNG.
        var chosen = answer("image_art", "i1", "pick " + png, "page image_art {\"requestId\":\"i1\",\"op\":\"choose\"}");
        assertEquals("chosen", chosen.get("status").getAsString(), chosen.toString());
        assertEquals(8, chosen.get("width").getAsInt(), chosen.toString());
        var result = answer("image_art", "i2", "page image_art {\"requestId\":\"i2\",\"op\":\"generate\",\"params\":{\"width\":8}}");
        assertEquals("result", result.get("status").getAsString(), result.toString());
        assertTrue(result.getAsJsonArray("lines").size() > 0, result.toString());
    }

    @Test
    void vaultImportOpensThePickedFile() throws Exception {
        Path snbt = game.resolve("items.snbt");
        // Two item entries, so the import reports 2 valid entries.
        Files.writeString(snbt, "{Items:[{Slot:0b,id:\"minecraft:diamond\",count:2},{Slot:1b,id:\"minecraft:stone\",count:1}]}");
        type("pick " + snbt);
        // The vault loads off-thread when the page opens: until then it answers NOT_READY with
        // retryAfterMs, and the page retries after that delay.
        JsonObject opened = null;
        // Tries at most 20 times and stops as soon as an answer lacks "loading". Before each retry
        // it sleeps for the retryAfterMs the last answer gave, then ticks.
        for (int i = 0; i < 20 && (opened == null || opened.has("loading")); i++) {
            if (opened != null) {
                Thread.sleep(opened.get("retryAfterMs").getAsLong());
                type("tick");
            }
            opened = answer("vault.result", "v1", "page vault {\"requestId\":\"v1\",\"op\":\"import_open\",\"source\":\"file\"}");
        }
        assertEquals("file", opened.get("source").getAsString(), opened.toString());
        assertEquals(2, opened.get("valid").getAsInt(), opened.toString());
    }
}
