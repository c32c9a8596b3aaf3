package dev.pellano.editor.examples;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NeoForgeServerExampleTest {
    @TempDir Path world;

    @Test
    void serverStartsAnswersThroughNeoForgeNetworkingAndCommands() throws Exception {
        var bytes = new ByteArrayOutputStream();
        var example = new NeoForgeServerExample(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        example.start(Path.of(System.getProperty("neoforge.jar")), world);
        example.run(new BufferedReader(new StringReader("""
                join Alex 4 creative
                item Alex 0 {id:"minecraft:diamond_sword",count:1}
                request Alex {"op":"hello","requestId":"h1"}
                request Alex {"op":"open","requestId":"o1","slot":{"kind":"inventory","index":0}}
                console cadeditor history list
                stop
                """)));
        String out = bytes.toString(StandardCharsets.UTF_8);
        assertTrue(Files.exists(world.resolve("config/cadeditor.json")), out);
        assertTrue(out.contains("\"status\":\"hello\"") && out.contains("\"platform\":\"neoforge\""), out);
        assertTrue(out.contains("\"version\":\"1.0.0\""), out);
        assertTrue(out.contains("\"status\":\"opened\""), out);
        assertTrue(out.contains("[console] cadeditor.message.history."), out);
        assertTrue(out.contains("[server] stopped"), out);
    }
}
