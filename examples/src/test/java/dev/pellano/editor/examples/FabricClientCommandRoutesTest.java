/*
 * Drives one client example, started once for the whole class, through typed input lines, then
 * checks the server player's state and the JSON lines the page printed. The tests share the
 * example and run in @Order order, so each one closes its screen with ESC to leave the next a
 * known state. Each line is typed through StartOutput, which returns the output it produced.
 */
package dev.pellano.editor.examples;

import static dev.pellano.editor.examples.StartOutput.line;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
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
    /**
     * One shared output for every test; each type call returns only what its own lines printed.
     */
    static final StartOutput OUT = new StartOutput();
    static FabricClientExample example;

    @BeforeAll
    static void start() throws Exception {
        Path game = Files.createTempDirectory("cadeditor-commands");
        // The vault lives in this run's fresh temporary folder, so the give in test 3 starts from
        // an empty vault.
        System.setProperty("cadeditor.vault.dir", game.resolve("vault").toString());
        example = new FabricClientExample(OUT.stream);
        // The fabric.jar system property must name the mod jar, or Path.of fails on null.
        example.start(Path.of(System.getProperty("fabric.jar")), game, "survival", true);
        // The hello probe gives up 4 s after joining when the server has no channel for it.
        type("wait 4100", "tick");
    }

    static String type(String... lines) {
        return OUT.type(example::input, lines);
    }

    @Test @Order(1)
    void survivalApplyGoesThroughTheCommandRoute() {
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
    void ownExperienceIsSetThroughCommands() {
        String out = type("/cadeditor player", "tick 2");
        // Takes the slot object from the page's own data, so the patch targets exactly what the
        // page shows for the player.
        var slot = line(out, "[data cadeditor:ui/index.html] ").getAsJsonObject("world").getAsJsonObject("slot");
        out = type("page apply {\"requestId\":\"w1\",\"slot\":" + slot + ",\"entity\":{\"player\":{\"experience\":{\"XpLevel\":7}}}}",
                "tick 4");
        var result = line(out, "[patch result] ");
        assertEquals("saved", result.get("status").getAsString(), out);
        assertEquals(7, example.serverPlayer.experienceLevel, out);
        type("key ESC");
    }

    @Test @Order(3)
    void vaultGiveTakesTheCommandPath() throws InterruptedException {
        type("/cadeditor vault", "tick");
        String give = "page vault {\"requestId\":\"g1\",\"op\":\"give\",\"slot\":\"inventory\","
                + "\"stack\":{\"id\":\"minecraft:apple\",\"count\":3,\"comps\":{},\"removed\":{}}}";
        // Sent once here; the await below resends it while the vault answers that it is still
        // loading.
        example.input(give);
        // The vault loads off-thread when the page opens: until then it answers NOT_READY, as the page retries.
        String out = OUT.await("vault give path", 60, o -> given(o).filter(j -> j.has("path")).isPresent(), o -> {
            if (given(o).filter(j -> j.has("loading")).isPresent()) example.input(give);
            example.input("tick");
        });
        JsonObject result = given(out).orElse(null);
        // The null check lets a missing answer fail with the collected output as the message.
        assertEquals("command", result == null ? null : result.get("path").getAsString(), out);
        assertEquals("saved", result.get("status").getAsString(), out);
        int index = result.get("inventoryIndex").getAsInt();
        assertEquals(3, example.serverPlayer.getInventory().getItem(index).getCount(), out);
    }

    static Optional<JsonObject> given(String out) {
        // Picks the vault result line for request g1 from the output.
        return StartOutput.answer(out, "[patch vault.result] ", "g1");
    }
}
