/*
 * One server is started for the class and stopped after it, and it takes each line directly
 * through example.line with no reader thread. request waits out the rate limit, sends one JSON
 * request as Alex and returns his first reply, inflated from its gzip envelope when needed. opened
 * and saved check the status and hand back the world view. edit builds the next apply or undo from
 * that view's slot and revision. The tests set up their own blocks, entities and player files at
 * distinct places.
 */
package dev.pellano.editor.examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** World jobs through the Fabric server start, with the README's commands; one server per JVM. */
class FabricWorldJobsTest {
    /**
     * Overworld dimension field, spliced into block and entity slot objects.
     */
    static final String DIM = "\"dim\":\"minecraft:overworld\"";
    static Path world;
    static final StartOutput OUT = new StartOutput();
    static FabricServerExample example;

    @BeforeAll
    static void start() throws Exception {
        world = Files.createTempDirectory("cadeditor-world");
        example = new FabricServerExample(OUT.stream);
        example.start(Path.of(System.getProperty("fabric.jar")), world);
        // Alex joins at level 4 in creative; every request below is his.
        send("join Alex 4 creative");
    }

    @AfterAll
    static void stop() {
        example.stop();
    }

    /** Feeds the lines and returns what they printed. */
    static String send(String... lines) {
        // Each line goes to example.line, and the printed text comes back.
        return OUT.type(example::line, lines);
    }

    /** One request as Alex (after the editors' 500 ms rate limit), and its reply. */
    static JsonObject request(String json) throws InterruptedException {
        // 520 ms leaves a 20 ms margin over the 500 ms limit between two requests.
        Thread.sleep(520);
        String out = send("request Alex " + json);
        for (String line : out.split("\n"))
            if (line.startsWith("[reply Alex] ")) return unwrap(JsonParser.parseString(line.substring(13)).getAsJsonObject());
        throw new AssertionError("no reply: " + out);
    }

    /** Large replies come as the wire's gzip+base64 envelope. */
    static JsonObject unwrap(JsonObject reply) {
        // Replies without worldEncoding are returned as they are. Otherwise data is base64 holding
        // gzip, which inflates to UTF-8 JSON.
        if (!reply.has("worldEncoding")) return reply;
        try (var in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(reply.get("data").getAsString())))) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException failure) {
            // Rethrown unchecked so the callers need not declare IOException.
            throw new UncheckedIOException(failure);
        }
    }

    static JsonObject opened(JsonObject reply) {
        // String.valueOf turns a missing status into "null" and the replace drops the JSON quotes,
        // so any other status fails with the whole reply as message.
        assertEquals("opened", String.valueOf(reply.get("status")).replace("\"", ""), reply.toString());
        return reply.getAsJsonObject("world");
    }

    static JsonObject saved(JsonObject reply) {
        assertEquals("saved", String.valueOf(reply.get("status")).replace("\"", ""), reply.toString());
        return reply.getAsJsonObject("world");
    }

    /** An apply or undo on the open view: its slot (with the token) and revision, plus the edit fields. */
    static String edit(String op, String id, JsonObject view, String fields) {
        // The slot goes back exactly as the view gave it, token included, and the revision goes
        // back as its JSON text. An empty fields string adds nothing, so undo gives
        // {"op":"undo","requestId":"c3","slot":{...},"revision":...}.
        return "{\"op\":\"" + op + "\",\"requestId\":\"" + id + "\",\"slot\":" + view.get("slot") + ",\"revision\":"
                + view.get("revision") + (fields.isEmpty() ? "" : "," + fields) + "}";
    }

    static JsonObject slot(JsonObject view, int index) {
        // index is the position in the slots array; an empty slot's stack has an empty field, as
        // the undo test checks.
        return view.getAsJsonObject("container").getAsJsonArray("slots").get(index).getAsJsonObject().getAsJsonObject("stack");
    }

    /**
     * Five emeralds with no component changes, used as the stack to write.
     */
    static final String EMERALDS = "{\"id\":\"minecraft:emerald\",\"count\":5,\"comps\":{},\"removed\":{}}";

    @Test
    void chestContentsAndStateSavedThenUndone() throws Exception {
        // A north-facing chest at 1 0 1 with three diamonds in slot 0.
        send("block 1 0 1 minecraft:chest[facing=north] {Items:[{Slot:0b,id:\"minecraft:diamond\",count:3}]}");
        JsonObject view = opened(request("{\"op\":\"open\",\"requestId\":\"c1\",\"slot\":{\"kind\":\"block\"," + DIM + ",\"x\":1,\"y\":0,\"z\":1}}"));
        assertEquals("minecraft:diamond", slot(view, 0).get("id").getAsString());
        // One apply changes both the contents, putting emeralds into slot 1, and the block state,
        // turning it to face south.
        view = saved(request(edit("apply", "c2", view, "\"container\":{\"slots\":[{\"slot\":1,\"stack\":" + EMERALDS
                + "}]},\"block_state\":{\"facing\":\"south\"}")));
        assertEquals("minecraft:emerald", slot(view, 1).get("id").getAsString());
        assertEquals("south", view.getAsJsonObject("block_state").get("facing").getAsString());
        assertTrue(view.get("canUndo").getAsBoolean());
        // Undo restores both and leaves nothing more to undo.
        view = saved(request(edit("undo", "c3", view, "")));
        assertTrue(slot(view, 1).has("empty"), view.toString());
        assertEquals("north", view.getAsJsonObject("block_state").get("facing").getAsString());
        assertFalse(view.get("canUndo").getAsBoolean());
    }

    @Test
    void doubleChestOpensAsOneAndWritesThePartnerHalf() throws Exception {
        // Left and right halves at x 2 and 3 form one double chest.
        send("block 2 0 -1 minecraft:chest[facing=north,type=left]", "block 3 0 -1 minecraft:chest[facing=north,type=right]");
        JsonObject view = opened(request("{\"op\":\"open\",\"requestId\":\"d1\",\"slot\":{\"kind\":\"block\"," + DIM + ",\"x\":2,\"y\":0,\"z\":-1}}"));
        JsonObject container = view.getAsJsonObject("container");
        assertEquals(54, container.getAsJsonObject("double").get("size").getAsInt(), container.toString());
        assertEquals(3, container.getAsJsonObject("double").getAsJsonObject("partner").get("x").getAsInt());
        // Slot 40 lies past the first 27, so it belongs to the other half. Opening the partner at
        // x 3 then shows both writes, and its own SNBT holds emeralds.
        saved(request(edit("apply", "d2", view, "\"container\":{\"slots\":[{\"slot\":5,\"stack\":" + EMERALDS
                + "},{\"slot\":40,\"stack\":" + EMERALDS + "}]}")));
        JsonObject partner = opened(request("{\"op\":\"open\",\"requestId\":\"d3\",\"slot\":{\"kind\":\"block\"," + DIM + ",\"x\":3,\"y\":0,\"z\":-1}}"));
        assertEquals("minecraft:emerald", slot(partner, 5).get("id").getAsString());
        assertEquals("minecraft:emerald", slot(partner, 40).get("id").getAsString());
        assertTrue(partner.get("snbt").getAsString().contains("minecraft:emerald"), partner.get("snbt").getAsString());
    }

    @Test
    void entityFieldsEdited() throws Exception {
        String out = send("entity minecraft:pig 1 0 2 {CustomName:\"Bob\"}");
        // The entity line prints "[entity] " (9 characters) followed by the new UUID.
        String uuid = out.substring(out.indexOf("[entity] ") + 9).split(" ")[0];
        JsonObject view = opened(request("{\"op\":\"open\",\"requestId\":\"e1\",\"slot\":{\"kind\":\"entity\"," + DIM + ",\"uuid\":\"" + uuid + "\"}}"));
        // Renames by editing the SNBT text; JsonPrimitive quotes and escapes it for the request.
        String snbt = view.get("snbt").getAsString().replace("\"Bob\"", "\"Rob\"");
        view = saved(request(edit("apply", "e2", view, "\"snbt\":" + new com.google.gson.JsonPrimitive(snbt))));
        assertTrue(view.get("snbt").getAsString().contains("\"Rob\""), view.get("snbt").getAsString());
    }

    @Test
    void offlinePlayerFileReadAndWrittenWithBackup() throws Exception {
        // nameUUIDFromBytes over "OfflinePlayer:" plus the name gives the offline-mode UUID of
        // that player.
        String uuid = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)).toString();
        String out = send("playerdata " + uuid + " {Health:20.0f,XpLevel:3,foodLevel:20,Inventory:[],EnderItems:[]}");
        // playerdata prints the path of the written file after " -> ".
        Path data = Path.of(out.substring(out.indexOf(" -> ") + 4).strip());
        String slot = "{\"kind\":\"entity\"," + DIM + ",\"player\":\"offline\",\"uuid\":\"" + uuid + "\"}";
        JsonObject view = opened(request("{\"op\":\"open\",\"requestId\":\"p1\",\"slot\":" + slot + "}"));
        view = saved(request(edit("apply", "p2", view, "\"entity\":{\"player\":{\"Health\":7.0}}")));
        assertEquals(7.0, view.getAsJsonObject("views").getAsJsonObject("player").get("Health").getAsDouble(), view.toString());
        // The file itself is read back, where the float health shows as 7.0f. Exactly one backup
        // was made beside it, under the player's UUID.
        assertTrue(NbtIo.readCompressed(data, NbtAccounter.unlimitedHeap()).toString().contains("Health:7.0f"));
        try (var backups = Files.list(data.resolveSibling("cadeditor-backups").resolve(uuid))) {
            assertEquals(1, backups.count());
        }
    }

    @Test
    void anEditNamingTheUnchangedGameModeKeepsGrantedFlight() throws Exception {
        String uuid = UUID.nameUUIDFromBytes("OfflinePlayer:Kim".getBytes(StandardCharsets.UTF_8)).toString();
        // Kim is in game type 0 with mayfly set. The edit names survival, the same mode, together
        // with a health change, and the granted flight must stay.
        send("playerdata " + uuid + " {Health:20.0f,foodLevel:20,Inventory:[],EnderItems:[],playerGameType:0,abilities:{mayfly:1b}}");
        String slot = "{\"kind\":\"entity\"," + DIM + ",\"player\":\"offline\",\"uuid\":\"" + uuid + "\"}";
        JsonObject view = opened(request("{\"op\":\"open\",\"requestId\":\"k1\",\"slot\":" + slot + "}"));
        view = saved(request(edit("apply", "k2", view, "\"entity\":{\"player\":{\"playerGameType\":\"survival\",\"Health\":7.0}}")));
        JsonObject player = view.getAsJsonObject("views").getAsJsonObject("player");
        assertTrue(player.getAsJsonObject("abilities").get("mayfly").getAsBoolean(), player.toString());
    }

    @Test
    void extendedViewAndPresetExport() throws Exception {
        // Reads the position view of Alex's extended data, then requests a preset export.
        JsonObject reply = request("{\"op\":\"player_extended\",\"requestId\":\"x1\",\"action\":\"read\",\"view\":\"position\"}");
        assertEquals("opened", reply.get("status").getAsString(), reply.toString());
        assertTrue(reply.getAsJsonObject("playerExtended").has("revision"), reply.toString());
        reply = request("{\"op\":\"player_extended\",\"requestId\":\"x2\",\"action\":\"export_preset\"}");
        assertEquals("exported", reply.get("status").getAsString(), reply.toString());
        assertTrue(reply.has("template"), reply.toString());
    }

    @Test
    void extendedRecipesViewShowsTheRecipeUnlockedByAnEdit() throws Exception {
        JsonObject read = request("{\"op\":\"player_extended\",\"requestId\":\"r1\",\"action\":\"read\",\"view\":\"recipes\"}");
        // The revision from the read is sent with the apply that unlocks the diamond sword recipe.
        String revision = read.getAsJsonObject("playerExtended").get("revision").getAsString();
        JsonObject saved = request("{\"op\":\"player_extended\",\"requestId\":\"r2\",\"action\":\"apply\",\"view\":\"recipes\",\"revision\":\""
                + revision + "\",\"patch\":{\"entries\":[{\"id\":\"minecraft:diamond_sword\",\"unlocked\":true,\"highlighted\":false}]}}");
        assertEquals("saved", saved.get("status").getAsString(), saved.toString());
        // The view is read again from the player's recipe book after the write.
        JsonObject row = saved.getAsJsonObject("playerExtended").getAsJsonObject("value").getAsJsonArray("entries").asList().stream()
                .map(JsonElement::getAsJsonObject).filter(r -> r.get("id").getAsString().equals("minecraft:diamond_sword")).findFirst().orElseThrow();
        assertTrue(row.get("unlocked").getAsBoolean(), saved.toString());
    }
}
