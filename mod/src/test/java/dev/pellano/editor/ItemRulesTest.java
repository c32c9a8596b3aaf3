/*
 * Tests ItemRules: an edit whose new name gains a run_command click event is refused for a player
 * without elevated permission, keeping or removing an existing one is not, and permission level 4
 * lifts the restriction. It also checks that Settings parsing rejects unknown keys and mistyped
 * values, and that parsed settings round-trip through toJson.
 */
package dev.pellano.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ItemRulesTest {
    @TempDir Path world;

    /**
     * Builds a paper stack whose custom name is decoded from chat component JSON, so click events
     * can be set directly.
     */
    private static ItemStack named(String json) {
        ItemStack stack = new ItemStack(Items.PAPER);
        stack.set(DataComponents.CUSTOM_NAME, ComponentSerialization.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow());
        return stack;
    }

    @Test
    void newCommandClicksNeedTheBypassPermission() {
        // A server built on the shared test registry access, with a joined player, provides the
        // permission context for the checks.
        var server = new MinecraftServer(world, StackCodecTest.ACCESS);
        var player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Alex"), ClientInformation.createDefault());
        server.getPlayerList().placeNewPlayer(player);
        ItemStack click = named("{\"text\":\"x\",\"click_event\":{\"action\":\"run_command\",\"command\":\"/op Alex\"}}");
        ItemStack plain = named("{\"text\":\"x\"}");
        // Going from the plain stack to the click stack reports a violation, while click to click
        // and click to plain do not.
        assertNotNull(ItemRules.violation(player, plain, click));
        assertNull(ItemRules.violation(player, click, click));
        assertNull(ItemRules.violation(player, click, plain));
        // check throws a Failure coded item_restricted for the same case, and an empty old stack
        // counts as having no click.
        var failure = assertThrows(EditorSessions.Failure.class, () -> ItemRules.check(player, ItemStack.EMPTY, click));
        assertEquals("item_restricted", failure.code);
        // Inside the enter scope, checkCurrent applies the same rule to the scoped player.
        try (var scope = ItemRules.enter(player)) {
            assertThrows(EditorSessions.Failure.class, () -> ItemRules.checkCurrent(plain, click));
        }
        // Permission level 4 is the bypass: the same edit no longer reports a violation.
        server.getPlayerList().setPermissionLevel(player.getUUID(), 4);
        assertNull(ItemRules.violation(player, plain, click));
    }

    @Test
    void settingsParseStrictlyAndRoundTrip() {
        // Null input gives the defaults, while unknown keys and non-boolean values throw rather
        // than being ignored.
        assertEquals(ItemRules.Settings.DEFAULT, ItemRules.Settings.parse(null));
        var off = ItemRules.Settings.parse(JsonParser.parseString("{\"blockCommandClicks\":false}"));
        assertEquals(off, ItemRules.Settings.parse(off.toJson()));
        assertThrows(IllegalArgumentException.class, () -> ItemRules.Settings.parse(JsonParser.parseString("{\"block\":true}")));
        assertThrows(IllegalArgumentException.class, () -> ItemRules.Settings.parse(JsonParser.parseString("{\"blockCommandClicks\":1}")));
    }
}
