package dev.pellano.editor.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** A draft written by the page's draft owner and read back. */
class DraftChannelTest {
    final ClientFixture client = ClientFixture.get();

    @Test
    void draftIsPutAndReadBack() {
        client.driver.document().scripts().answer("draft-owner", script -> "\"w1\"");
        client.send("drafts", "{op:'put',key:'item|0',writer:'w1',seq:1,value:'{id:\"minecraft:stone\"}'}");
        assertEquals("accepted", client.await("drafts.result", r -> r.get("op").getAsString().equals("put"))
                .get("status").getAsString());
        client.send("drafts", "{op:'get',key:'item|0',writer:'w1',seq:2}");
        assertEquals("{id:\"minecraft:stone\"}", client.await("drafts.result", r -> r.get("op").getAsString().equals("get"))
                .get("value").getAsString());
    }
}
