/*
 * Starts a client in vanilla mode and waits out the hello probe, then checks in order what the
 * editor does with no server link. A creative slot edit is submitted on the client, a block opens
 * as a read-only local view, and the player command opens the player through the command backend.
 */
package dev.pellano.editor.examples;

import static dev.pellano.editor.examples.StartOutput.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The client start in "vanilla" mode: the server does not accept the mod's channel, so the client has no server link. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FabricClientVanillaTest {
    static final StartOutput OUT = new StartOutput();
    static FabricClientExample example;

    @BeforeAll
    static void start() throws Exception {
        example = new FabricClientExample(OUT.stream);
        example.start(Path.of(System.getProperty("fabric.jar")), Files.createTempDirectory("cadeditor-client"), "creative", true);
        // The hello probe gives up 4 s after joining when the server has no channel for it.
        type("wait 4100", "tick");
    }

    static String type(String... lines) {
        return OUT.type(example::input, lines);
    }

    @Test @Order(1)
    void creativeApplyWithoutServerLinkIsSubmitted() {
        // Sends the same apply as in the linked case, but with no server link it comes back with
        // the code "submitted" rather than a saved status.
        String out = type("item 0 {id:\"minecraft:stone\",count:1}", "select 0", "key I",
                "page apply {\"requestId\":\"a1\",\"slot\":{\"kind\":\"inventory\",\"index\":0},"
                        + "\"id\":\"minecraft:stone\",\"count\":5,\"comps\":{},\"removed\":{}}");
        var result = line(out, "[patch result] ");
        assertEquals("submitted", result.get("code").getAsString(), out);
        // The edited inventory slot 0 appears as slot 36 in the creative line.
        assertTrue(out.contains("[creative] slot 36 = 5 minecraft:stone"), out);
        type("key ESC");
    }

    @Test @Order(2)
    void blockCommandOpensAReadOnlyLocalView() {
        String out = type("block 0 1 1 minecraft:chest", "/cadeditor block 0 1 1", "tick 2");
        var world = line(out, "[data cadeditor:ui/index.html] ").getAsJsonObject("world");
        assertTrue(world.get("readOnly").getAsBoolean(), out);
        // The facing shown is the chest's client-side state, and no reply line appears because no
        // request reached the server.
        assertEquals("north", world.getAsJsonObject("client_properties").get("facing").getAsString(), out);
        assertTrue(!out.contains("[reply]"), out);
        type("key ESC");
    }

    @Test @Order(3)
    void playerCommandOpensTheOwnPlayerOnTheCommandBackend() {
        String out = type("/cadeditor player", "tick 2");
        var world = line(out, "[data cadeditor:ui/index.html] ").getAsJsonObject("world");
        // With no server link, the page reports vanilla_self as its backend.
        assertEquals("vanilla_self", world.getAsJsonObject("capabilities").get("backend").getAsString(), out);
        assertEquals("Dev", world.getAsJsonObject("player").get("name").getAsString(), out);
        type("key ESC");
    }
}
