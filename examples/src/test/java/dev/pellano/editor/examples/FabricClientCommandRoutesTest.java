package dev.pellano.editor.examples;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.component.DataComponents;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The client start in survival without the server mod ("vanilla"): the client writes through the game's own commands,
 * which the stand-in server runs on its player, and reads the player back through entity tag queries.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FabricClientCommandRoutesTest {
    static final ByteArrayOutputStream BYTES = new ByteArrayOutputStream();
    static FabricClientExample example;

    @BeforeAll
    static void start() throws Exception {
        Path game = Files.createTempDirectory("cadeditor-commands");
        System.setProperty("cadeditor.vault.dir", game.resolve("vault").toString());
        example = new FabricClientExample(new PrintStream(BYTES, true, StandardCharsets.UTF_8));
        example.start(Path.of(System.getProperty("fabric.jar")), game, "survival", true);
        // The hello probe gives up 4 s after joining when the server has no channel for it.
        type("wait 4100", "tick");
    }

    static String type(String... lines) {
        for (String line : lines) example.input(line);
        String out = BYTES.toString(StandardCharsets.UTF_8);
        BYTES.reset();
        return out;
    }

    /** The JSON of the last printed line that starts with the prefix. */
    static JsonObject line(String out, String prefix) {
        return out.lines().filter(l -> l.startsWith(prefix)).reduce((a, b) -> b)
                .map(l -> JsonParser.parseString(l.substring(prefix.length())).getAsJsonObject())
                .orElseThrow(() -> new AssertionError("no " + prefix + " in\n" + out));
    }

    @Test @Order(1)
    void c3SurvivalApplyGoesThroughTheCommandRoute() {
        String out = type("item 0 {id:\"minecraft:stone\",count:1}", "select 0", "key I",
                "page apply {\"requestId\":\"a1\",\"slot\":{\"kind\":\"inventory\",\"index\":0},"
                        + "\"id\":\"minecraft:stone\",\"count\":5,\"comps\":{\"custom_name\":\"Rock\"},\"removed\":{}}",
                "tick 3");
        var result = line(out, "[patch result] ");
        assertEquals("saved", result.get("status").getAsString(), out);
        var stack = example.serverPlayer.getInventory().getItem(0);
        assertEquals(5, stack.getCount(), out);
        assertEquals("Rock", stack.get(DataComponents.CUSTOM_NAME).getString(), out);
        type("key ESC");
    }

    @Test @Order(2)
    void c4OwnExperienceIsSetThroughCommands() {
        String out = type("/cadeditor player", "tick 2");
        var slot = line(out, "[data cadeditor:ui/index.html] ").getAsJsonObject("world").getAsJsonObject("slot");
        out = type("page apply {\"requestId\":\"w1\",\"slot\":" + slot + ",\"entity\":{\"player\":{\"experience\":{\"XpLevel\":7}}}}",
                "tick 4");
        var result = line(out, "[patch result] ");
        assertEquals("saved", result.get("status").getAsString(), out);
        assertEquals(7, example.serverPlayer.experienceLevel, out);
        type("key ESC");
    }

    @Test @Order(3)
    void c7VaultGiveTakesTheCommandPath() throws InterruptedException {
        type("/cadeditor vault", "tick");
        String give = "page vault {\"requestId\":\"g1\",\"op\":\"give\",\"slot\":\"inventory\","
                + "\"stack\":{\"id\":\"minecraft:apple\",\"count\":3,\"comps\":{},\"removed\":{}}}";
        StringBuilder out = new StringBuilder(type(give));
        JsonObject result = null;
        for (int i = 0; i < 60 && (result == null || !result.has("path")); i++) {
            // The vault loads off-thread when the page opens: until then it answers NOT_READY, as the page retries.
            if (result != null && result.has("loading")) out.append(type(give));
            Thread.sleep(50);
            out.append(type("tick"));
            result = out.toString().lines().filter(l -> l.startsWith("[patch vault.result] "))
                    .map(l -> JsonParser.parseString(l.substring(21)).getAsJsonObject())
                    .filter(j -> j.has("requestId") && j.get("requestId").getAsString().equals("g1"))
                    .reduce((a, b) -> b).orElse(null);
        }
        assertEquals("command", result == null ? null : result.get("path").getAsString(), out.toString());
        assertEquals("saved", result.get("status").getAsString(), out.toString());
        int index = result.get("inventoryIndex").getAsInt();
        assertEquals(3, example.serverPlayer.getInventory().getItem(index).getCount(), out.toString());
    }
}
