/*
 * Sends the command_assist and code_assist page messages through the shared client fixture, then
 * waits for each reply, found by its requestId among the result patches.
 */
package dev.pellano.editor.registry;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import org.junit.jupiter.api.Test;

/** Command suggestions from the client's command tree, and completions of an item stack's keys. */
class AssistChannelsTest {
    /**
     * One client is shared by every page test in the JVM, so commands registered here stay for
     * later tests.
     */
    final ClientFixture client = ClientFixture.get();

    @Test
    void commandAssistSuggestsTheNextLiteral() {
        // The fixture gave this dispatcher to the connection as its command tree, so
        // command_assist sees the gamemode command registered here.
        client.commands.register(LiteralArgumentBuilder.<net.minecraft.client.multiplayer.ClientSuggestionProvider>literal("gamemode")
                .then(LiteralArgumentBuilder.literal("creative"))
                .then(LiteralArgumentBuilder.literal("survival")));
        // The partial word "cr" after /gamemode should lead to the literal creative.
        client.send("command_assist", "{requestId:'a1',op:'suggest',text:'/gamemode cr'}");
        JsonObject result = client.await("command_assist.result", "a1");
        assertTrue(result.getAsJsonArray("suggestions").toString().contains("\"creative\""), result.toString());
    }

    @Test
    void codeAssistOffersStackFieldKeys() {
        // Mode key with an empty path asks for field names at the top of an item stack that start
        // with "co".
        client.send("code_assist", "{requestId:'a2',root:'stack',mode:'key',path:[],prefix:'co'}");
        JsonObject result = client.await("code_assist.result", "a2");
        assertTrue(result.getAsJsonArray("items").toString().contains("\"components\""), result.toString());
    }
}
