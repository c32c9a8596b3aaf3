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

class FabricServerExampleTest {
    @TempDir Path world;

    static String run(Path world, String input) throws Exception {
        var bytes = new ByteArrayOutputStream();
        var example = new FabricServerExample(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        example.start(Path.of(System.getProperty("fabric.jar")), world);
        example.run(new BufferedReader(new StringReader(input)));
        return bytes.toString(StandardCharsets.UTF_8);
    }

    @Test
    void serverStartsAnswersHelloAndRegistersCommands() throws Exception {
        String out = run(world, """
                join Alex 4 creative
                request Alex {"op":"hello","requestId":"h1"}
                as Alex cadeditor permissions
                console cadeditor history list
                stop
                """);
        assertTrue(Files.exists(world.resolve("config/cadeditor.json")), out);
        assertTrue(out.contains("\"status\":\"hello\""), out);
        assertTrue(out.contains("[message Alex]"), out);
        assertTrue(out.contains("[server] stopped"), out);
    }
}
