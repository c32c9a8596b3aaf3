/*
 * Checks that WorldNbt.protect lets a pig's Health change but throws protected_field when Pos
 * moves. With the last argument false, adding keepPacked to an x, y, z compound also fails.
 */
package dev.pellano.editor.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.pellano.editor.EditorSessions;
import org.junit.jupiter.api.Test;

class WorldNbtTest {
    @Test
    void protectedFieldsMustStayAsTheyWere() {
        WorldNbt.protect(WorldNbt.parse("{id:\"minecraft:pig\",Pos:[0.0d,0.0d,0.0d],Health:10f}"),
                WorldNbt.parse("{id:\"minecraft:pig\",Pos:[0.0d,0.0d,0.0d],Health:4f}"), true);
        var moved = assertThrows(EditorSessions.Failure.class, () -> WorldNbt.protect(WorldNbt.parse("{Pos:[0.0d,0.0d,0.0d]}"),
                WorldNbt.parse("{Pos:[9.0d,0.0d,0.0d]}"), true));
        assertEquals("protected_field", moved.code);
        assertThrows(EditorSessions.Failure.class, () -> WorldNbt.protect(WorldNbt.parse("{x:1,y:0,z:1}"),
                WorldNbt.parse("{x:1,y:0,z:1,keepPacked:1b}"), false));
    }
}
