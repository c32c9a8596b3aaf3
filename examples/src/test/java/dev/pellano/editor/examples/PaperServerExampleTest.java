package dev.pellano.editor.examples;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PaperServerExampleTest {
    @TempDir Path world;

    @Test
    void serverStartsAnswersThroughPluginMessagesAndPaperCommands() throws Exception {
        StartOutput.assertServerAnswers(PaperServerExample::new, "paper.jar", world, "plugins/CadEditor/cadeditor.json", "paper");
    }
}
