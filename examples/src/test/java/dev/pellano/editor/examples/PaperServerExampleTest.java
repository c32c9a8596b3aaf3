/*
 * Tests the Paper server example. The shared server script runs through plugin messages and Paper
 * commands. A permission node set on a player decides over what its level alone would give.
 */
package dev.pellano.editor.examples;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PaperServerExampleTest {
    @TempDir Path world;

    @Test
    void serverStartsAnswersThroughPluginMessagesAndPaperCommands() throws Exception {
        StartOutput.assertServerAnswers(PaperServerExample::new, "paper.jar", world, "plugins/CadEditor/cadeditor.json", "paper");
    }

    @Test
    void permissionNodesSetOnAPlayerDecideOverItsLevel() throws Exception {
        // Each player opens slot 0 before applying; apply is a format string that takes the
        // request id.
        String open = "{\"op\":\"open\",\"requestId\":\"o\",\"slot\":{\"kind\":\"inventory\",\"index\":0}}";
        String apply = "{\"op\":\"apply\",\"requestId\":\"%s\",\"slot\":{\"kind\":\"inventory\",\"index\":0},"
                + "\"id\":\"minecraft:stone\",\"count\":2,\"comps\":{},\"removed\":{}}";
        // Bob joins at level 0 and Alex at 4. Bob's first apply (b1) is denied. His apply after
        // gaining cadeditor.item.edit (b2) is saved. Alex's apply after losing that node (a1) is
        // denied.
        String out = StartOutput.run(PaperServerExample::new, "paper.jar", world, """
                join Bob 0 survival
                join Alex 4 survival
                item Bob 0 {id:"minecraft:stone",count:1}
                item Alex 0 {id:"minecraft:stone",count:1}
                request Bob %s
                request Alex %s
                request Bob %s
                perm Bob cadeditor.item.edit true
                request Bob %s
                perm Alex cadeditor.item.edit false
                request Alex %s
                stop
                """.formatted(open, open, apply.formatted("b1"), apply.formatted("b2"), apply.formatted("a1")));
        assertEquals("permission_denied", reply(out, "Bob", "b1", "code"), out);
        assertEquals("saved", reply(out, "Bob", "b2", "status"), out);
        assertEquals("permission_denied", reply(out, "Alex", "a1", "code"), out);
    }

    /**
     * Reads one field of the last reply to that player carrying the request id; no such reply
     * fails through orElseThrow.
     */
    private static String reply(String out, String player, String requestId, String field) {
        return StartOutput.answer(out, "[reply " + player + "] ", requestId).orElseThrow().get(field).getAsString();
    }
}
