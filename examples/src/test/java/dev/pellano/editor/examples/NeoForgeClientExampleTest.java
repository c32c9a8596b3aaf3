package dev.pellano.editor.examples;

import static dev.pellano.editor.examples.StartOutput.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NeoForgeClientExampleTest {
    @TempDir Path game;

    @Test
    void keyIOpensTheHeldStackAndApplyIsSavedThroughNeoForgePayloads() throws Exception {
        var output = new StartOutput();
        var example = new NeoForgeClientExample(output.stream);
        // The jar path comes from the neoforge.jar system property; Path.of throws if the test run
        // leaves it unset.
        example.start(Path.of(System.getProperty("neoforge.jar")), game, "creative");
        for (String line : new String[] {"item 0 {id:\"minecraft:stone\",count:1}", "select 0", "key I",
                "page apply {\"requestId\":\"a1\",\"slot\":{\"kind\":\"inventory\",\"index\":0},"
                        + "\"id\":\"minecraft:stone\",\"count\":5,\"comps\":{},\"removed\":{}}"})
            example.input(line);
        example.stop();
        String out = output.take();
        assertTrue(out.contains("[client] started cadeditor 1.0.0 (dev.pellano.editor.neoforge.NeoForgeEditor, "
                + "dev.pellano.editor.neoforge.NeoForgeEditorClient)"), out);
        assertTrue(out.contains("\"status\":\"hello\"") && out.contains("\"platform\":\"neoforge\""), out);
        assertEquals("minecraft:stone", line(out, "[data cadeditor:ui/index.html] ")
                .getAsJsonObject("stack").get("id").getAsString(), out);
        assertEquals("saved", line(out, "[patch result] ").get("status").getAsString(), out);
        // The count is 5, from the apply message, not the 1 the item started with.
        assertEquals(5, line(out, "[patch stack] ").get("count").getAsInt(), out);
    }
}
