/*
 * Asks for the item catalog and for a stack's tooltip through the shared client fixture, and
 * checks the patches that answer.
 */
package dev.pellano.editor.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

/** The page's registry, search and tooltip messages, answered on the client tick. */
class RegistryChannelsTest {
    final ClientFixture client = ClientFixture.get();

    @Test
    void itemCatalogIsPublishedInPages() {
        client.send("registry", "{name:'items'}");
        // The catalog arrives in pages, and the test waits for the first page, the one at offset
        // 0.
        JsonObject page = client.await("registry.items", p -> p.get("offset").getAsInt() == 0);
        // The request said items, but the page names the registry minecraft:item.
        assertEquals("minecraft:item", page.get("name").getAsString());
        // total counts the whole catalog, not only this page, so it goes above 100.
        assertTrue(page.get("total").getAsInt() > 100, page.toString());
        assertTrue(page.getAsJsonArray("entries").toString().contains("minecraft:diamond_sword"));
    }

    @Test
    void tooltipOfAStackIsRenderedAsRuns() {
        // The stack has an id, a count, a comps map that sets a custom name, and an empty removed
        // map.
        client.send("tooltip", "{requestId:'t1',stack:{id:'minecraft:diamond_sword',count:1,"
                + "comps:{'minecraft:custom_name':'Edge'},removed:{}}}");
        JsonObject result = client.await("tooltip.result", "t1");
        assertTrue(result.get("ok").getAsBoolean(), result.toString());
        // The name comes back as an array of text runs, and the first run holds the custom name.
        assertEquals("Edge", result.getAsJsonArray("name").get(0).getAsJsonObject().get("text").getAsString());
    }
}
