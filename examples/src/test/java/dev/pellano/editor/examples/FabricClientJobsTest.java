/*
 * Checks the world editor jobs at one client that has a server link, in a fixed order where each
 * test builds on the last. The entity test saves and undoes an edit using the revision from each
 * world patch. The player tests read and move the player, and open_world then shows the position
 * set earlier. The last two tests check the drafts captured when a page closes and the new
 * registry generation after a data reload.
 */
package dev.pellano.editor.examples;

import static dev.pellano.editor.examples.StartOutput.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * World editor jobs of the client start with a server link (player pages and open_world, the extended player views,
 * world drafts) and the data reload, typed at one start.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FabricClientJobsTest {
    static final StartOutput OUT = new StartOutput();
    static FabricClientExample example;

    @BeforeAll
    static void start() throws Exception {
        example = new FabricClientExample(OUT.stream);
        example.start(Path.of(System.getProperty("fabric.jar")), Files.createTempDirectory("cadeditor-client"), "creative");
        // Called with no lines only to collect and drop what the start printed.
        type();
    }

    static String type(String... lines) {
        return OUT.type(example::input, lines);
    }

    /** An apply or undo message for the open world page: its slot and revision, plus the fields. */
    static String edit(String message, String id, JsonObject world, String fields) {
        // Builds the message as JSON text; the slot and revision are JsonElements whose toString
        // is JSON, and fields must be empty or begin with a comma. For example, edit("undo", "e2",
        // world, "") gives page undo {"requestId":"e2","slot":…,"revision":…}.
        return "page " + message + " {\"requestId\":\"" + id + "\",\"slot\":" + world.get("slot") + ",\"revision\":"
                + world.get("revision") + fields + "}";
    }

    @Test @Order(0)
    void entityCommandOpensTheAimedEntityAndApplyAndUndoSave() {
        // Spawns a pig at 0 0 2 for the command to aim at, then ticks twice so the server's data
        // arrives.
        String out = type("entity minecraft:pig 0 0 2", "/cadeditor entity", "tick 2");
        var world = line(out, "[data cadeditor:ui/index.html] ").getAsJsonObject("world");
        assertEquals("minecraft:pig", world.get("type").getAsString(), out);
        // The edit works on the SNBT text, so it relies on the health being printed as
        // Health:10.0f. JsonPrimitive quotes and escapes that text when it is added.
        String snbt = world.get("snbt").getAsString().replace("Health:10.0f", "Health:5.0f");
        out = type("wait 600", edit("apply", "e1", world, ",\"snbt\":" + new JsonPrimitive(snbt)), "tick 2");
        assertEquals("saved", line(out, "[patch result] ").get("status").getAsString(), out);
        // The patched world replaces the old one, so the undo carries the revision that the apply
        // produced.
        world = line(out, "[patch world] ");
        assertTrue(world.get("snbt").getAsString().contains("Health:5.0f"), out);
        out = type("wait 600", edit("undo", "e2", world, ""), "tick 2");
        assertEquals("saved", line(out, "[patch result] ").get("status").getAsString(), out);
        assertTrue(line(out, "[patch world] ").get("snbt").getAsString().contains("Health:10.0f"), out);
        type("key ESC");
    }

    @Test @Order(1)
    void playerCommandOpensTheNamedPlayersPageFromTheServer() {
        // The server paces world requests per player.
        String out = type("wait 600", "/cadeditor player Dev", "tick 2");
        var world = line(out, "[data cadeditor:ui/index.html] ").getAsJsonObject("world");
        assertEquals("minecraft:player", world.get("type").getAsString(), out);
        assertEquals("Dev", world.getAsJsonObject("player").get("name").getAsString(), out);
    }

    @Test @Order(2)
    void playerExtendedReadsThenAppliesWithTheCachedRevision() {
        // The read caches the revision that the apply below depends on.
        String out = type("page player_extended {\"requestId\":\"p1\",\"action\":\"read\",\"view\":\"position\"}", "tick 2");
        var read = line(out, "[patch player_extended_result] ");
        assertEquals("p1", read.get("requestId").getAsString(), out);
        assertEquals("opened", read.get("status").getAsString(), out);
        // The page sends no revision: the client adds the one cached from the read.
        out = type("wait 600", "page player_extended {\"requestId\":\"p2\",\"action\":\"apply\",\"view\":\"position\","
                + "\"patch\":{\"dimension\":\"minecraft:overworld\",\"x\":5,\"y\":70,\"z\":5,\"yaw\":0,\"pitch\":0}}", "tick 2");
        var saved = line(out, "[patch player_extended_result] ");
        assertEquals("p2", saved.get("requestId").getAsString(), out);
        assertEquals("saved", saved.get("status").getAsString(), out);
    }

    @Test @Order(3)
    void openWorldSwitchesThePageToTheOwnPlayer() {
        // The position 5, 70, 5 checked here is the one that test 2 applied.
        String out = type("page open_world {\"self\":true}", "tick 2");
        var world = line(out, "[patch world] ");
        assertEquals("self", world.getAsJsonObject("slot").get("player").getAsString(), out);
        assertTrue(world.get("snbt").getAsString().contains("Pos:[5.0d,70.0d,5.0d]"), out);
        type("key ESC");
    }

    @Test @Order(4)
    void closingAWorldPageRunsThePagesDraftCapture() {
        // Opens a player page and closes it at once, so the close path runs on a page that has no
        // drafts.
        String out = type("wait 600", "/cadeditor player Dev", "tick 2", "key ESC");
        assertTrue(line(out, "[data cadeditor:ui/index.html] ").has("world"), out);
        // The page-hide capture asks index.html's script for the drafts to keep: none on this page.
        assertTrue(out.contains("[script editor-draft-close] {\"items\":[],\"world\":null}"), out);
    }

    @Test @Order(5)
    void reloadGivesTheOpenPageANewRegistryGeneration() throws InterruptedException {
        // A page is sent the registry's generation once the registry warmup (indexed off-thread) is done.
        example.input("/cade history");
        // Polls up to 200 rounds, ticking each round, until a registry meta patch appears.
        String out = OUT.await("registry generation", 200, o -> !generation(o).isEmpty(), o -> example.input("tick"));
        String before = generation(out);
        example.input("/reload");
        // Waits for a generation that is not empty and differs from the one seen before the
        // reload.
        out = OUT.await("new registry generation", 200, o -> !generation(o).isEmpty() && !generation(o).equals(before),
                o -> example.input("tick"));
        assertTrue(out.contains("[message] Reloading!"), out);
        type("key ESC");
    }

    /** The generation of the last registry meta page sent, or "". */
    static String generation(String out) {
        // Checks for the tag first, so output without a meta patch gives the empty string, which
        // the waits treat as not yet ready.
        return out.contains("[patch registry.meta] ") ? line(out, "[patch registry.meta] ").get("generation").getAsString() : "";
    }
}
