package dev.pellano.editor.examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NeoForgeClientExampleTest {
    @TempDir Path game;

    @Test
    void c1c3KeyIOpensTheHeldStackAndApplyIsSavedThroughNeoForgePayloads() throws Exception {
        var bytes = new ByteArrayOutputStream();
        var example = new NeoForgeClientExample(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        example.start(Path.of(System.getProperty("neoforge.jar")), game, "creative");
        for (String line : new String[] {"item 0 {id:\"minecraft:stone\",count:1}", "select 0", "key I",
                "page apply {\"requestId\":\"a1\",\"slot\":{\"kind\":\"inventory\",\"index\":0},"
                        + "\"id\":\"minecraft:stone\",\"count\":5,\"comps\":{},\"removed\":{}}"})
            example.input(line);
        example.stop();
        String out = bytes.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("[client] started cadeditor 1.0.0 (dev.pellano.editor.neoforge.NeoForgeEditor, "
                + "dev.pellano.editor.neoforge.NeoForgeEditorClient)"), out);
        assertTrue(out.contains("\"status\":\"hello\"") && out.contains("\"platform\":\"neoforge\""), out);
        assertEquals("minecraft:stone", FabricClientExampleTest.line(out, "[data cadeditor:ui/index.html] ")
                .getAsJsonObject("stack").get("id").getAsString(), out);
        assertEquals("saved", FabricClientExampleTest.line(out, "[patch result] ").get("status").getAsString(), out);
        assertEquals(5, FabricClientExampleTest.line(out, "[patch stack] ").get("count").getAsInt(), out);
    }
}
