/*
 * Runs the shared server script on the NeoForge example, expecting config/cadeditor.json and a
 * hello naming neoforge.
 */
package dev.pellano.editor.examples;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NeoForgeServerExampleTest {
    @TempDir Path world;

    @Test
    void serverStartsAnswersThroughNeoForgeNetworkingAndCommands() throws Exception {
        StartOutput.assertServerAnswers(NeoForgeServerExample::new, "neoforge.jar", world, "config/cadeditor.json", "neoforge");
    }
}
