/*
 * Sends validate_component and component schema registry requests through the shared client
 * fixture and checks the patches that answer them.
 */
package dev.pellano.editor.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

/** Component validation and the component schema fragment the page asks for. */
class ComponentChannelsTest {
    final ClientFixture client = ClientFixture.get();

    @Test
    void outOfRangeComponentValueIsRefused() {
        // The SNBT value 120 is outside the range this component allows, so the reply must have ok
        // set to false.
        client.send("validate_component", "{requestId:'c1',component:'minecraft:max_stack_size',snbt:'120'}");
        JsonObject result = client.await("validate_component.result", "c1");
        assertFalse(result.get("ok").getAsBoolean(), result.toString());
    }

    @Test
    void componentSchemaOfOneComponentIsPaged() {
        // The component id is part of the registry name, and the answer comes back under the patch
        // key "registry." followed by that name.
        client.send("registry", "{name:'component_schema:minecraft:max_stack_size',id:'minecraft:max_stack_size'}");
        // The test waits for the patch that carries entries and skips any other patch under the
        // same key.
        JsonObject page = client.await("registry.component_schema:minecraft:max_stack_size", p -> p.has("entries"));
        JsonObject entry = page.getAsJsonArray("entries").get(0).getAsJsonObject();
        assertEquals("minecraft:max_stack_size", entry.get("id").getAsString(), page.toString());
    }
}
