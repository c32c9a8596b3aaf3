/*
 * Runs the Fabric server example once over a fresh temporary world and types a script into it: one
 * join, a hello request, a player command, a console command and a stop. The test then checks what
 * was printed.
 */
package dev.pellano.editor.examples;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FabricServerExampleTest {
    @TempDir Path world;

    @Test
    void serverStartsAnswersHelloAndRegistersCommands() throws Exception {
        String out = StartOutput.run(FabricServerExample::new, "fabric.jar", world, """
                join Alex 4 creative
                request Alex {"op":"hello","requestId":"h1"}
                as Alex cadeditor permissions
                console cadeditor history list
                stop
                """);
        // Start creates this config file when the world has none; out serves as the failure
        // message.
        assertTrue(Files.exists(world.resolve("config/cadeditor.json")), out);
        assertTrue(out.contains("\"status\":\"hello\""), out);
        assertTrue(out.contains("[message Alex]"), out);
        assertTrue(out.contains("[server] stopped"), out);
    }
}
