/*
 * One server is started in start. It reads typed lines from a queue on a daemon thread and prints
 * into OUT. Each test calls type, which appends a sync line and waits for the error that line
 * provokes, so the text returned covers the lines just typed. replies, reply and code parse the
 * printed "[reply name] {json}" lines. Order matters, since later tests use earlier state: Cara's
 * paper in slot 1 from test 5, history records left by earlier requests, and the stop that ends
 * test 12.
 */
package dev.pellano.editor.examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every server job of the Fabric start, typed into one running example (the loader's state is
 * static, so the server starts once for the class). Alex is owner (4), Dan admin (3) under the
 * world's policy {"adminLevel":3}, Cara level 2 in Creative (not admin there), Bob level 0.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FabricServerJobsTest {
    /**
     * Static, so the one server and every test share a single world directory.
     */
    @TempDir static Path world;
    /**
     * Collects everything the example prints; its stream is passed to the example's constructor.
     */
    private static final StartOutput OUT = new StartOutput();
    /**
     * Unbounded queue between type, which adds lines, and the example's thread, which takes them
     * one at a time.
     */
    private static final LinkedBlockingQueue<String> INPUT = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start() throws Exception {
        // The policy file is written before start so the example reads adminLevel 3 from it; test
        // 1 checks that the file is left unchanged.
        Files.createDirectories(world.resolve("config"));
        Files.writeString(world.resolve("config/cadeditor.json"), "{\"adminLevel\":3}");
        var example = new FabricServerExample(OUT.stream);
        // The jar path comes from the fabric.jar system property, so these tests need that
        // property set.
        example.start(Path.of(System.getProperty("fabric.jar")), world);
        // The example reads its lines from this queue on a thread of its own.
        var lines = new BufferedReader(Reader.nullReader()) {
            // readLine blocks until type queues a line; an interrupt returns null, the value
            // readLine gives at end of input.
            @Override public String readLine() {
                try { return INPUT.take(); } catch (InterruptedException e) { return null; }
            }
        };
        var thread = new Thread(() -> {
            // Checked exceptions from run are wrapped so the lambda fits Runnable; they end only
            // this thread.
            try { example.run(lines); } catch (Exception e) { throw new RuntimeException(e); }
        });
        // Daemon, so a loop still blocked on the queue does not keep the JVM alive after the
        // tests.
        thread.setDaemon(true);
        thread.start();
        // The joins go through type, so start returns only after all four were handled.
        type("join Alex 4 survival", "join Bob 0 survival", "join Cara 2 creative", "join Dan 3 survival");
    }

    /** Types the lines and returns what the example printed for them. */
    static String type(String... lines) throws InterruptedException {
        // The example does not know sync, so its line "[error] unknown input: sync" shows that
        // every line queued before it has been read, since the queue hands lines out in order.
        for (String line : lines) INPUT.add(line);
        INPUT.add("sync");
        // After a stop the sync line may get no answer, so the stopped line also ends the wait;
        // the first argument lists the lines typed.
        return OUT.await("answer to " + List.of(lines), 600,
                out -> out.contains("[error] unknown input: sync") || out.contains("[server] stopped"), out -> {});
    }

    /** The replies of one player, in order. */
    static List<JsonObject> replies(String out, String name) {
        List<JsonObject> replies = new ArrayList<>();
        // Keeps the lines starting with the player's prefix. For "[reply Dan] {...}" the JSON
        // starts two characters after the first "] ".
        for (String line : out.split("\n"))
            if (line.startsWith("[reply " + name + "] "))
                replies.add(JsonParser.parseString(line.substring(line.indexOf("] ") + 2)).getAsJsonObject());
        return replies;
    }

    /**
     * Returns the first of the player's replies with that requestId, so a request answered twice,
     * as a5 in test 5, yields its first answer. When there is none it fails with the whole output.
     */
    static JsonObject reply(String out, String name, String requestId) {
        return replies(out, name).stream().filter(r -> r.get("requestId").getAsString().equals(requestId))
                .findFirst().orElseThrow(() -> new AssertionError("no reply " + requestId + " in\n" + out));
    }

    static String code(String out, String name, String requestId) {
        return reply(out, name, requestId).get("code").getAsString();
    }

    /**
     * For 3 gives "slot":{"kind":"inventory","index":3} without outer braces, to be spliced after
     * a comma into a request object.
     */
    static String slot(int index) {
        return "\"slot\":{\"kind\":\"inventory\",\"index\":" + index + "}";
    }

    @Test @Order(1)
    void policyFileIsReadAndHistoryStarts() throws Exception {
        String out = type("request Cara {\"op\":\"hello\",\"requestId\":\"p1\"}",
                "request Dan {\"op\":\"hello\",\"requestId\":\"p2\"}");
        // adminLevel 3 from the file: level 2 is no admin, level 3 is.
        assertFalse(reply(out, "Cara", "p1").getAsJsonObject("capabilities").get("item.edit").getAsBoolean(), out);
        assertTrue(reply(out, "Dan", "p2").getAsJsonObject("capabilities").get("item.edit").getAsBoolean(), out);
        // Dan's hello also reports the history feature as on.
        assertTrue(reply(out, "Dan", "p2").get("history").getAsBoolean(), out);
        // Start read the policy but did not rewrite it.
        assertEquals("{\"adminLevel\":3}", Files.readString(world.resolve("config/cadeditor.json")));
    }

    @Test @Order(2)
    void disconnectDropsTheItemSession() throws Exception {
        // Dan gets a stick in slot 3 and opens it, then leaves and joins again. The apply after
        // the rejoin finds no open session and is answered session_lost.
        String out = type("item Dan 3 {id:\"minecraft:stick\",count:1}",
                "request Dan {\"op\":\"open\",\"requestId\":\"d1\"," + slot(3) + "}",
                "leave Dan", "join Dan 3 survival",
                "request Dan {\"op\":\"apply\",\"requestId\":\"d2\"," + slot(3)
                        + ",\"id\":\"minecraft:stick\",\"count\":2,\"comps\":{},\"removed\":{}}");
        assertEquals("ok", code(out, "Dan", "d1"), out);
        assertEquals("session_lost", code(out, "Dan", "d2"), out);
    }

    @Test @Order(3)
    void helloAnswersOnceWithProtocolAndPlatform() throws Exception {
        String out = type("request Alex {\"op\":\"hello\",\"requestId\":\"h1\"}",
                "request Alex {\"op\":\"hello\",\"requestId\":\"\"}");
        JsonObject hello = reply(out, "Alex", "h1");
        assertEquals("hello", hello.get("status").getAsString());
        // These exact protocol, platform and version values are expected from the Fabric start.
        assertEquals(1, hello.get("protocol").getAsInt());
        assertEquals("fabric", hello.get("platform").getAsString());
        assertEquals("1.0.0", hello.get("version").getAsString());
        assertEquals(1, replies(out, "Alex").size(), out); // a hello without id is dropped
    }

    @Test @Order(4)
    void openThenApplyWritesTheSlot() throws Exception {
        // Alex's slot 0 is set to a sword, and the sword stays there for later requests that name
        // slot 0.
        String out = type("item Alex 0 {id:\"minecraft:diamond_sword\",count:1}",
                "request Alex {\"op\":\"open\",\"requestId\":\"o1\"," + slot(0) + "}");
        JsonObject opened = reply(out, "Alex", "o1");
        assertEquals("opened", opened.get("status").getAsString());
        assertEquals("minecraft:diamond_sword", opened.getAsJsonObject("item").get("id").getAsString());
        // The baseline from the open reply goes back with the apply. Test 6 shows that an apply
        // with a baseline not taken from an open is answered slot_changed.
        String baseline = opened.getAsJsonObject("item").get("baseline").getAsString();
        out = type("request Alex {\"op\":\"apply\",\"requestId\":\"a1\"," + slot(0) + ",\"baseline\":\"" + baseline
                + "\",\"id\":\"minecraft:diamond_sword\",\"count\":1,\"comps\":{\"custom_name\":\"Blade\"},\"removed\":{}}",
                "request Alex {\"op\":\"close\",\"requestId\":\"c1\"," + slot(0) + "}");
        JsonObject saved = reply(out, "Alex", "a1");
        assertEquals("saved", saved.get("status").getAsString(), out);
        // toString keeps the JSON quotes, so the stored name is the string Blade.
        assertEquals("\"Blade\"", saved.getAsJsonObject("item").getAsJsonObject("comps").get("custom_name").toString());
        // Saving also sends Alex a packet for inventory slot 0, printed as a packet line.
        assertTrue(out.contains("[packet Alex] ClientboundSetPlayerInventoryPacket[slot=0"), out);
    }

    @Test @Order(5)
    void creativePlayerCommitsThroughTheCreativeSlot() throws Exception {
        // For a creative player the apply is answered commit with a creative slot instead of
        // saved. The item line plays the client writing the stack there, and the confirm with the
        // same requestId a5 finishes the edit.
        String out = type("item Cara 1 {id:\"minecraft:paper\",count:1}",
                "request Cara {\"op\":\"open\",\"requestId\":\"o5\"," + slot(1) + "}",
                "request Cara {\"op\":\"apply\",\"requestId\":\"a5\"," + slot(1)
                        + ",\"id\":\"minecraft:paper\",\"count\":2,\"comps\":{},\"removed\":{}}",
                // the client writes the prepared stack through the creative slot, then confirms
                "item Cara 1 {id:\"minecraft:paper\",count:2}",
                "request Cara {\"op\":\"confirm\",\"requestId\":\"a5\"," + slot(1) + "}");
        JsonObject commit = reply(out, "Cara", "a5");
        assertEquals("commit", commit.get("status").getAsString(), out);
        // For inventory index 1 the reply names slot 37, the second hotbar slot in the player's
        // inventory menu, where hotbar slots start at 36.
        assertEquals(37, commit.get("creativeSlot").getAsInt());
        // The saved reply to the confirm also carries a5, so it is taken as Cara's last reply;
        // reply would return the commit.
        JsonObject saved = replies(out, "Cara").getLast();
        assertEquals("saved", saved.get("status").getAsString(), out);
        assertEquals(2, saved.getAsJsonObject("item").get("count").getAsInt());
    }

    @Test @Order(6)
    void rejectionsCarryTheirCodes() throws Exception {
        // Shared tail of the apply requests; it also closes the request object.
        String edit = ",\"id\":\"minecraft:diamond_sword\",\"count\":1,\"comps\":{},\"removed\":{}}";
        // One rejection per line. r1 applies with a baseline not taken from an open, r2 names
        // index 99, and r3 names a menu slot with menu id 1. r4 claims isOp inside the request, r5
        // is Bob at level 0, and r6 puts a run_command click event into a custom name. The last
        // line is an oversized compressed frame.
        String out = type(
                "request Alex {\"op\":\"apply\",\"requestId\":\"r1\"," + slot(0) + ",\"baseline\":\"" + "0".repeat(64) + "\"" + edit,
                "request Alex {\"op\":\"open\",\"requestId\":\"r2\"," + slot(99) + "}",
                "request Alex {\"op\":\"open\",\"requestId\":\"r3\",\"slot\":{\"kind\":\"menu\",\"index\":0,\"menuId\":1}}",
                "request Alex {\"op\":\"open\",\"requestId\":\"r4\",\"isOp\":true," + slot(0) + "}",
                "request Bob {\"op\":\"apply\",\"requestId\":\"r5\"," + slot(0) + edit,
                "request Cara {\"op\":\"apply\",\"requestId\":\"r6\"," + slot(1) + ",\"id\":\"minecraft:paper\",\"count\":2,"
                        + "\"comps\":{\"custom_name\":{\"text\":\"x\",\"click_event\":{\"action\":\"run_command\",\"command\":\"/op Cara\"}}},\"removed\":{}}",
                "request Alex " + oversizeFrame());
        assertEquals("slot_changed", code(out, "Alex", "r1"), out);
        assertEquals("slot_invalid", code(out, "Alex", "r2"), out);
        assertEquals("slot_invalid", code(out, "Alex", "r3"), out);
        assertEquals("forged_privilege", code(out, "Alex", "r4"), out);
        assertEquals("permission_denied", code(out, "Bob", "r5"), out);
        assertEquals("item_restricted", code(out, "Cara", "r6"), out);
        // The frame carries no requestId, so its reply is found as Alex's last one.
        assertEquals("payload_too_large", replies(out, "Alex").getLast().get("code").getAsString(), out);
    }

    @Test @Order(6)
    void menuSlotEditWritesTheOpenChest() throws Exception {
        // Places a chest at 1 0 1 holding three diamonds in slot 0 and opens it as a menu for
        // Alex. The 63 slots are the chest's 27 plus the player's 36.
        String out = type("block 1 0 1 minecraft:chest {Items:[{Slot:0b,id:\"minecraft:diamond\",count:3}]}", "menu Alex 1 0 1");
        var id = java.util.regex.Pattern.compile("\\[menu] Alex id (\\d+) 63 slots").matcher(out);
        assertTrue(id.find(), out);
        // The menu id is read from the output because the server assigns it.
        String slot = "\"slot\":{\"kind\":\"menu\",\"index\":0,\"menuId\":" + id.group(1) + "}";
        out = type("request Alex {\"op\":\"open\",\"requestId\":\"m1\"," + slot + "}");
        String baseline = reply(out, "Alex", "m1").getAsJsonObject("item").get("baseline").getAsString();
        // Sets the chest's slot 0 to five diamonds through the menu and closes the menu. It then
        // opens the block itself as a world slot to read the stored contents.
        out = type("request Alex {\"op\":\"apply\",\"requestId\":\"m2\"," + slot + ",\"baseline\":\"" + baseline
                + "\",\"id\":\"minecraft:diamond\",\"count\":5,\"comps\":{},\"removed\":{}}", "close Alex",
                "request Alex {\"op\":\"open\",\"requestId\":\"m3\",\"slot\":{\"kind\":\"block\",\"dim\":\"minecraft:overworld\",\"x\":1,\"y\":0,\"z\":1}}");
        assertEquals("saved", reply(out, "Alex", "m2").get("status").getAsString(), out);
        JsonObject chest = reply(out, "Alex", "m3").getAsJsonObject("world").getAsJsonObject("container")
                .getAsJsonArray("slots").get(0).getAsJsonObject().getAsJsonObject("stack");
        assertEquals(5, chest.get("count").getAsInt(), out); // the chest's block entity holds the edited stack
    }

    /** One gzip frame whose content inflates past the 16 MiB limit. */
    static String oversizeFrame() throws Exception {
        // Seventeen MiB of spaces gzip to a small payload, so the frame stays short while its
        // content inflates past the limit.
        var bytes = new ByteArrayOutputStream();
        try (var gzip = new GZIPOutputStream(bytes)) {
            gzip.write(" ".repeat(17 * 1024 * 1024).getBytes(StandardCharsets.UTF_8));
        }
        var frame = new JsonObject();
        frame.addProperty("editorEncoding", "gzip-parts-v1");
        // A random transfer id with index 0 of count 1 makes this the only part of a new transfer.
        frame.addProperty("transfer", UUID.randomUUID().toString());
        frame.addProperty("index", 0);
        frame.addProperty("count", 1);
        frame.addProperty("data", Base64.getEncoder().encodeToString(bytes.toByteArray()));
        return frame.toString();
    }

    @Test @Order(7)
    void historyRequestsListGetAndChangeRecords() throws Exception {
        // Alex checks the history features, lists item records and adds a tagged note. Bob, at
        // level 0, is refused an add but may still list, with scope own.
        String out = type("request Alex {\"op\":\"history\",\"requestId\":\"hc\",\"action\":\"capabilities\"}",
                "request Alex {\"op\":\"history\",\"requestId\":\"hl\",\"action\":\"list\",\"filter\":{\"action\":\"item\"}}",
                "request Alex {\"op\":\"history\",\"requestId\":\"ha\",\"action\":\"add\",\"note\":\"checked\",\"tags\":[\"qa\"]}",
                "request Bob {\"op\":\"history\",\"requestId\":\"hb\",\"action\":\"add\",\"note\":\"mine\"}",
                "request Bob {\"op\":\"history\",\"requestId\":\"hbl\",\"action\":\"list\"}");
        assertTrue(reply(out, "Alex", "hc").get("enabled").getAsBoolean(), out);
        JsonObject list = reply(out, "Alex", "hl");
        assertEquals("all", list.get("scope").getAsString());
        assertTrue(list.get("total").getAsInt() >= 8, out); // every item request above was journalled
        // The note's record id is reused by the edit, get and delete below.
        long id = reply(out, "Alex", "ha").getAsJsonObject("record").get("id").getAsLong();
        assertEquals("permission_denied", code(out, "Bob", "hb"), out);
        assertEquals("own", reply(out, "Bob", "hbl").get("scope").getAsString());
        // Replaces the note's tags, reads the note and deletes it. It then purges Bob's denied
        // records and reads the deleted id again, expecting not_found.
        out = type("request Alex {\"op\":\"history\",\"requestId\":\"he\",\"action\":\"edit\",\"id\":" + id + ",\"tags\":[\"qa\",\"x\"]}",
                "request Alex {\"op\":\"history\",\"requestId\":\"hg\",\"action\":\"get\",\"id\":" + id + "}",
                "request Alex {\"op\":\"history\",\"requestId\":\"hd\",\"action\":\"delete\",\"ids\":[" + id + "]}",
                "request Alex {\"op\":\"history\",\"requestId\":\"hp\",\"action\":\"purge\",\"filter\":{\"actor\":\"Bob\",\"outcome\":\"denied\"}}",
                "request Alex {\"op\":\"history\",\"requestId\":\"hg2\",\"action\":\"get\",\"id\":" + id + "}");
        assertEquals("[\"qa\",\"x\"]", reply(out, "Alex", "hg").getAsJsonObject("record").get("tags").toString(), out);
        assertEquals("[" + id + "]", reply(out, "Alex", "hd").get("deleted").toString());
        // At least Bob's two refusals are purged: r5 in test 6 and hb above.
        assertTrue(reply(out, "Alex", "hp").get("deleted").getAsInt() >= 2, out);
        assertEquals("not_found", code(out, "Alex", "hg2"), out);
    }

    @Test @Order(8)
    void vaultGivePutsTheStackIntoTheInventory() throws Exception {
        String stack = ",\"stack\":{\"id\":\"minecraft:apple\",\"count\":3,\"comps\":{},\"removed\":{}}}";
        // Alex, at level 4, gets three apples; Bob, at level 0, is refused, and his refusal still
        // names the op.
        String out = type("request Alex {\"op\":\"vault_give\",\"requestId\":\"g1\"" + stack,
                "request Bob {\"op\":\"vault_give\",\"requestId\":\"g2\"" + stack);
        JsonObject given = reply(out, "Alex", "g1");
        assertEquals("given", given.get("status").getAsString(), out);
        int index = given.get("inventoryIndex").getAsInt();
        assertEquals("permission_denied", code(out, "Bob", "g2"), out);
        assertEquals("vault_give", reply(out, "Bob", "g2").get("op").getAsString());
        // Opening the inventory index from the reply shows that the three apples arrived there.
        out = type("request Alex {\"op\":\"open\",\"requestId\":\"g3\"," + slot(index) + "}");
        assertEquals(3, reply(out, "Alex", "g3").getAsJsonObject("item").get("count").getAsInt(), out);
    }

    @Test @Order(9)
    void testKitFillsAndClearsTheHotbar() throws Exception {
        // Cara fills her hotbar with the test kit, opens slot 0 and clears the kit. Slot 0 is then
        // empty while slot 1 still holds the paper from test 5.
        String out = type("as Cara cadeditor testkit hotbar",
                "request Cara {\"op\":\"open\",\"requestId\":\"t1\"," + slot(0) + "}",
                "as Cara cadeditor testkit clear",
                "request Cara {\"op\":\"open\",\"requestId\":\"t2\"," + slot(0) + "}",
                "request Cara {\"op\":\"open\",\"requestId\":\"t3\"," + slot(1) + "}",
                "as Bob cadeditor testkit");
        assertEquals("opened", reply(out, "Cara", "t1").get("status").getAsString(), out);
        assertEquals("slot_invalid", code(out, "Cara", "t2"), out); // the specimen is gone
        assertEquals("opened", reply(out, "Cara", "t3").get("status").getAsString(), out); // own paper stays
        assertTrue(out.contains("[message Bob] Incorrect argument"), out); // no testkit node for Bob
    }

    @Test @Order(10)
    void historyCommandsListViewNoteTagDeleteAndPurge() throws Exception {
        // Adds a console note and searches for it; the search line "[console] #id ...
        // console-note" gives the record id.
        String out = type("console cadeditor history add console-note", "console cadeditor history search console-note");
        var found = java.util.regex.Pattern.compile("\\[console] #(\\d+) .*console-note").matcher(out);
        assertTrue(found.find(), out);
        String id = found.group(1);
        // Notes, tags, views, lists and deletes the record, then views it again to get notfound.
        // It then purges the vault records from test 8, so the search after finds none. The
        // console lines carry message keys, which the assertions match.
        out = type("console cadeditor history note " + id + " kept",
                "console cadeditor history tag " + id + " add red",
                "console cadeditor history view " + id,
                "console cadeditor history list",
                "console cadeditor history delete " + id,
                "console cadeditor history view " + id,
                "console cadeditor history purge action:vault",
                "console cadeditor history search action:vault",
                "as Bob cadeditor history delete 1");
        assertTrue(out.contains("[console] cadeditor.message.history.field.tags"), out);
        assertTrue(out.contains("[console] cadeditor.message.history.field.note"), out);
        assertTrue(out.contains("[console] cadeditor.message.history.deleted"), out);
        assertTrue(out.contains("[console] cadeditor.message.history.notfound"), out);
        assertTrue(out.contains("[console] cadeditor.message.history.purged"), out);
        assertTrue(out.contains("[console] cadeditor.message.history.empty"), out); // nothing left after the purge
        assertTrue(out.contains("[message Bob] Incorrect argument"), out); // delete needs history.delete
    }

    @Test @Order(11)
    void permissionsShowTheMatrix() throws Exception {
        // Bob sees his own matrix and the console sees Alex's, while Bob is refused Alex's. Each
        // line pairs a permission node with a message key.
        String out = type("as Bob cadeditor permissions", "console cadeditor permissions Alex", "as Bob cadeditor permissions Alex");
        assertTrue(out.contains("[message Bob] cadeditor.item.edit  cadeditor.message.permission.refused"), out);
        assertTrue(out.contains("[message Bob] cadeditor.history.own  cadeditor.message.permission.allowed"), out);
        assertTrue(out.contains("[console] cadeditor.history.delete  cadeditor.message.permission.allowed"), out);
        assertTrue(out.contains("[message Bob] Incorrect argument"), out); // another player's matrix needs history.view
    }

    @Test @Order(12)
    void stopFlushesTheJournal() throws Exception {
        // Stop is the last line typed, so type ends on the stopped line rather than on a sync
        // reply.
        String out = type("stop");
        assertTrue(out.contains("[server] stopped"), out);
        // After stop the journal file holds a record for each action below. That includes
        // vault.give, even though test 10 purged vault records from the history.
        String journal = Files.readString(world.resolve("cadeditor-history/history.jsonl"));
        for (String action : List.of("item.apply", "item.confirm", "vault.give", "history.add", "history.delete", "history.purge"))
            assertTrue(journal.contains("\"action\":\"" + action + "\""), action + " in\n" + journal);
    }
}
