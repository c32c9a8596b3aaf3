/*
 * Tests the drafts message with put, get and patch. Each request uses the writer id the page's own
 * script bound and a rising seq number. Replies come as drafts.result patches, and a patched draft
 * also shows up in the prefs patch.
 */
package dev.pellano.editor.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

/** A draft written by the page's draft owner and read back. */
class DraftChannelTest {
    final ClientFixture client = ClientFixture.get();

    /** The writer the page's script bound (Drafts.writer of index.html). */
    String writer() {
        // This evaluates the script expression in the loaded page and reads the JSON result as a
        // string.
        return JsonParser.parseString(client.driver.document().scripts().evaluateToJson("Drafts.writer", "writer"))
                .getAsString();
    }

    @Test
    void draftIsPutAndReadBack() {
        String writer = writer();
        // The first write under key item|0 has seq 1, and its value is an SNBT string.
        client.send("drafts", "{op:'put',key:'item|0',writer:'" + writer + "',seq:1,value:'{id:\"minecraft:stone\"}'}");
        // Draft replies carry no requestId, so the put reply is picked out by its op field.
        assertEquals("accepted", client.await("drafts.result", r -> r.get("op").getAsString().equals("put"))
                .get("status").getAsString());
        client.send("drafts", "{op:'get',key:'item|0',writer:'" + writer + "',seq:2}");
        // The get reply returns exactly the string that was put.
        assertEquals("{id:\"minecraft:stone\"}", client.await("drafts.result", r -> r.get("op").getAsString().equals("get"))
                .get("value").getAsString());
    }

    @Test
    void patchedDraftIsSentBackInThePrefs() {
        String writer = writer();
        client.send("drafts", "{op:'put',key:'item|1',writer:'" + writer + "',seq:1,value:'hello'}");
        // The patch is based on seq 1 and changes position 0, removing one character and inserting
        // J, so "hello" becomes "Jello".
        client.send("drafts", "{op:'patch',key:'item|1',writer:'" + writer + "',seq:2,baseSeq:1,"
                + "changes:[{at:0,remove:1,insert:'J'}]}");
        // The test waits until the drafts map in the prefs patch shows the patched value for
        // item|1.
        client.await("prefs", prefs -> prefs.getAsJsonObject("drafts").get("item|1").getAsString().equals("Jello"));
    }
}
