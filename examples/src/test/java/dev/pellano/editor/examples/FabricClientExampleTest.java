/*
 * Starts one Fabric client before any test and keeps its printed output in a shared StartOutput.
 * Each ordered test types command lines at that one client and parses the tagged JSON lines the
 * client printed in answer. The client, its world and its open screen carry over from test to
 * test, so the order matters. Test 7 reads a tag on the page that the history command in test 4
 * opened. Test 9 first closes the search page that test 8 left open. Test 10 stops the client and
 * must stay last.
 */
package dev.pellano.editor.examples;

import static dev.pellano.editor.examples.StartOutput.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.oriel.engine.Limits;
import dev.oriel.mod.client.OrielScreen;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The client start, once for the class: each test types lines at it and reads what they printed. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FabricClientExampleTest {
    /**
     * The client is given this object's stream, so every line it prints ends up here for the tests
     * to read.
     */
    static final StartOutput OUT = new StartOutput();
    static FabricClientExample example;
    static Path game;
    static String started;

    @BeforeAll
    static void start() throws Exception {
        // The temporary directory is the game directory, and test 10 reads the prefs file written
        // under it after the client stops.
        game = Files.createTempDirectory("cadeditor-client");
        example = new FabricClientExample(OUT.stream);
        // The build must set the fabric.jar property, because Path.of throws a
        // NullPointerException when it gets null.
        example.start(Path.of(System.getProperty("fabric.jar")), game, "creative");
        // What the start printed is kept apart, so test 1 can check it even after other tests have
        // typed more lines.
        started = OUT.take();
    }

    /**
     * Hands each line to the client's input and returns the text the client printed for those
     * lines, which the assertions then parse.
     */
    static String type(String... lines) {
        return OUT.type(example::input, lines);
    }

    /**
     * Closes the open page, so the next key press or command opens a fresh page rather than
     * answering on the old one.
     */
    static void closePage() {
        type("key ESC");
    }

    @Test @Order(1)
    void clientStartsAndTheHelloProbeConnects() {
        assertTrue(started.contains("[client] started cadeditor"), started);
        // The client must report exactly 8 target classes and no skipped mixin, so this count
        // changes whenever the mixin config changes.
        assertTrue(started.contains("[mixin] cadeditor.mixins.json applied to 8 classes, no mixin skipped"), started);
        // line parses the JSON that follows the prefix, and the hello probe's reply must carry the
        // status "hello".
        assertEquals("hello", line(started, "[reply] ").get("status").getAsString(), started);
    }

    @Test @Order(2)
    void keyIOpensTheHeldStackAndApplyIsSavedThroughTheServer() {
        // Puts a stone in slot 0, selects it and presses I, and the data line for index.html then
        // carries the held stack.
        String out = type("item 0 {id:\"minecraft:stone\",count:1}", "select 0", "key I");
        assertEquals("minecraft:stone", line(out, "[data cadeditor:ui/index.html] ").getAsJsonObject("stack").get("id").getAsString(), out);
        // Sets the count of inventory slot 0 to 5 with no component changes, so the server answers
        // saved and the stack patch echoes the count 5.
        out = type("page apply {\"requestId\":\"a1\",\"slot\":{\"kind\":\"inventory\",\"index\":0},"
                + "\"id\":\"minecraft:stone\",\"count\":5,\"comps\":{},\"removed\":{}}");
        assertEquals("saved", line(out, "[patch result] ").get("status").getAsString(), out);
        assertEquals(5, line(out, "[patch stack] ").get("count").getAsInt(), out);
        closePage();
        // On the creative inventory tab the hovered hotbar stack opens, not the menu slot with its number.
        type("item 2 {id:\"minecraft:diamond\",count:1}", "tick");
        var creative = new CreativeModeInventoryScreen(example.mc.player);
        creative.hoverInventory(2);
        example.mc.setScreen(creative);
        out = type("key I");
        assertEquals("minecraft:diamond", line(out, "[data cadeditor:ui/index.html] ").getAsJsonObject("stack").get("id").getAsString(), out);
        closePage();
        // Clears the screen so the later tests start with no screen left from this one.
        example.mc.setScreen(null);
    }

    @Test @Order(3)
    void blockCommandOpensTheWorldPageAndApplySaves() {
        // Places a chest at 0 1 1, opens it with the command and ticks twice so the server's world
        // data reaches the page.
        String out = type("block 0 1 1 minecraft:chest", "/cadeditor block 0 1 1", "tick 2");
        var world = line(out, "[data cadeditor:ui/index.html] ").getAsJsonObject("world");
        // The apply reuses the slot and revision the page was sent, so the server can match them,
        // and asks for facing south.
        var apply = new JsonObject();
        apply.addProperty("requestId", "w1");
        apply.add("slot", world.get("slot"));
        apply.add("revision", world.get("revision"));
        apply.add("block_state", JsonParser.parseString("{\"facing\":\"south\"}"));
        // The wait keeps this request apart from the world request just before it, since the
        // server paces world requests per player.
        out = type("wait 600", "page apply " + apply, "tick 2");
        assertEquals("saved", line(out, "[patch result] ").get("status").getAsString(), out);
        assertEquals("south", line(out, "[patch world] ").getAsJsonObject("block_state").get("facing").getAsString(), out);
        closePage();
    }

    @Test @Order(4)
    void historyScreenListsRecords() {
        // Tests 2 and 3 have already saved edits, so the history list must hold at least one
        // record.
        String out = type("/cade history", "page history {\"requestId\":\"h1\",\"action\":\"list\"}", "tick 2");
        var result = line(out, "[patch history_result] ");
        assertEquals("h1", result.get("requestId").getAsString(), out);
        assertTrue(result.getAsJsonArray("records").size() > 0, out);
    }

    @Test @Order(5)
    void spriteCatalogListsTheAtlasSpritesThroughTheAtlasAccessor() throws Exception {
        type("page search {\"requestId\":\"sp1\",\"kind\":\"sprite\",\"query\":\"diamond_sword\"}");
        // The sprite search answers asynchronously, so the test polls up to 200 rounds, ticking
        // each round, until a ready answer for sp1 appears.
        String out = OUT.await("a ready sprite search", 200, o -> o.contains("\"requestId\":\"sp1\",\"kind\":\"sprite\",\"generation\":\"1\",\"ready\":true"),
                o -> example.input("tick"));
        var rows = StartOutput.answer(out, "[patch search.result] ", "sp1").orElseThrow().getAsJsonArray("entries");
        // Each sprite's id joins its atlas and its sprite name with a "|".
        assertEquals("minecraft:items|minecraft:item/diamond_sword", rows.get(0).getAsJsonObject().get("id").getAsString(), out);
    }

    @Test @Order(6)
    void libraryHomeKeyIsRemovedThroughTheOptionsAccessor() {
        // The library's own home key must be gone from the options while the mod's edit key is
        // still there.
        assertTrue(Arrays.stream(Minecraft.getInstance().options.keyMappings).noneMatch(k -> k.getName().equals("key.oriel.home")));
        assertTrue(Arrays.stream(Minecraft.getInstance().options.keyMappings).anyMatch(k -> k.getName().equals("key.cadeditor.edit")));
    }

    @Test @Order(7)
    void tagPageListsTheTagsMembers() {
        // The page the history command opened.
        String out = type("page registry {\"name\":\"tag:minecraft:item\",\"id\":\"minecraft:swords\"}", "tick 2");
        // In this game data the minecraft:swords tag has 6 members, and each entry lists its id
        // and display name.
        var page = line(out, "[patch registry.tag:minecraft:item] ");
        assertEquals(6, page.get("total").getAsInt(), out);
        assertTrue(page.getAsJsonArray("entries").toString().contains("{\"id\":\"minecraft:diamond_sword\",\"name\":\"Diamond Sword\""), out);
    }

    @Test @Order(8)
    void pinyinSearchFindsAnItemByItsChineseName() throws Exception {
        // The catalogs are built again for the new language; the answer comes once the item index is built.
        type("lang zh_cn", "page search {\"requestId\":\"s1\",\"kind\":\"items\",\"query\":\"zsj\"}");
        // Switching the language rebuilds the catalogs, so the test ticks until a ready answer for
        // s1 appears.
        String out = OUT.await("search result", 200, o -> searched(o).isPresent(), o -> example.input("tick"));
        var first = searched(out).orElseThrow().getAsJsonArray("entries").get(0).getAsJsonObject();
        assertEquals("minecraft:diamond_sword", first.get("id").getAsString(), out);
        assertEquals("钻石剑", first.get("name").getAsString(), out);
    }

    static Optional<JsonObject> searched(String out) {
        // Keeps only a ready answer for s1, so answers sent while the index is still building do
        // not end the wait.
        return StartOutput.answer(out, "[patch search.result] ", "s1").filter(result -> result.get("ready").getAsBoolean());
    }

    @Test @Order(9)
    void aPageOverItsLimitsFailsAndTheRecoveryPanelIsDrawnInstead() {
        // Closes the search page that test 8 left open.
        closePage();
        Limits limits = Limits.current();
        // Keeps the current script time and heap limits and sets only the middle limit to 1, so
        // the history page goes over its limits.
        Limits.setCurrent(new Limits(limits.scriptMillis(), 1, limits.heapBytes()));
        try {
            String out = type("/cade history");
            // The fill covers the whole 854 by 480 frame, so the recovery panel with its error
            // text takes the page's place.
            assertTrue(out.contains("[frame] fill 0,0,854,480 #e0101010 | text 16,160 Page too large"), out);
        } finally {
            // Restoring the limits in finally keeps the low limit from reaching the later tests
            // even when the assertion fails.
            Limits.setCurrent(limits);
        }
    }

    @Test @Order(10)
    void pageServicesAnswer() throws Exception {
        // Sends four page messages in one call: the clipboard text, the UI scale, the changelog
        // request and a log line.
        String out = type("page clipboard {\"text\":\"copied\"}", "page prefs {\"uiScale\":120}",
                "page editor_changelog {\"requestId\":\"c1\"}", "page log {\"level\":\"info\",\"msg\":\"from the page\"}");
        assertEquals("copied", Minecraft.getInstance().keyboardHandler.getClipboard());
        // The cast expects the current screen to be the page's OrielScreen and throws
        // ClassCastException otherwise.
        assertEquals(120, ((OrielScreen) Minecraft.getInstance().screen).driver().uiScale());
        assertEquals("ok", line(out, "[patch editor_changelog] ").get("status").getAsString(), out);
        assertTrue(((OrielScreen) Minecraft.getInstance().screen).driver().handles("log"));
        closePage();
        type("stop");
        // Stopping the client writes the prefs, which is why the file is read only after this
        // call.
        example.stop();
        assertTrue(Files.readString(game.resolve("config/cadeditor/prefs.json")).contains("\"uiScale\":120"));
    }
}
