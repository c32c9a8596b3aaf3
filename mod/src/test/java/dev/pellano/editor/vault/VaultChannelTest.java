/*
 * Drives the vault message through the shared client fixture: save, list, delete with an undo
 * token, restore, and import of an item page written as NBT into the nbteditor folder. Every
 * request goes through vault(), which resends while the store answers that it is still loading, so
 * tests need not wait for the load themselves. The fixture pointed the vault directory property at
 * its game directory, so vault.json is written there.
 */
package dev.pellano.editor.vault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import dev.pellano.editor.registry.ClientFixture;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;

/** The page's vault messages, answered by the client's vault channel and written to vault.json. */
class VaultChannelTest {
    /**
     * Shared with the other page tests, so entries saved here stay in the vault for the rest of
     * the JVM.
     */
    final ClientFixture client = ClientFixture.get();

    /** Sends one vault request, again after retryAfterMs while the store is loading, and returns its answer. */
    JsonObject vault(String requestId, String fields) throws InterruptedException {
        for (int attempt = 0; ; attempt++) {
            // Each attempt gets its own id, such as v1.0 and then v1.1, so await matches only this
            // attempt's reply and not an earlier loading reply.
            String id = requestId + "." + attempt;
            client.send("vault", "{requestId:'" + id + "'," + fields + "}");
            JsonObject reply = client.await("vault.result", id);
            // A reply without loading is the real answer and is returned as it is.
            if (!reply.has("loading")) return reply;
            // The test waits as long as the loading reply asks before it sends again.
            Thread.sleep(reply.get("retryAfterMs").getAsLong());
        }
    }

    @Test
    void savedEntryIsListedDeletedRestoredAndWritten() throws Exception {
        // force is set to true, and the stack uses the same id, count, comps and removed shape as
        // the tooltip requests.
        JsonObject saved = vault("v1", "op:'save',force:true,name:'Keepsake',stack:{id:'minecraft:diamond',count:2,comps:{},removed:{}}");
        assertTrue(saved.get("ok").getAsBoolean(), saved.toString());
        // The vault gives the entry its id, and the later requests use that id.
        String id = saved.getAsJsonObject("entry").get("id").getAsString();
        JsonObject listed = vault("v2", "op:'list',query:'Keepsake'");
        // Listing by the saved name returns this entry first.
        assertEquals(id, listed.getAsJsonArray("entries").get(0).getAsJsonObject().get("id").getAsString());
        // A delete reply carries a token, which the restore request takes.
        String token = vault("v3", "op:'delete',ids:['" + id + "']").get("token").getAsString();
        assertTrue(vault("v4", "op:'restore',token:'" + token + "'").get("ok").getAsBoolean());
        // After the restore, the name lists exactly one entry again.
        assertEquals(1, vault("v5", "op:'list',query:'Keepsake'").getAsJsonArray("entries").size());
        Path file = client.gameDir.resolve("vault/vault.json");
        // vault.json is written some time after the replies arrive, so the test polls for up to 10
        // seconds.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!(Files.exists(file) && Files.readString(file).contains("Keepsake")) && System.currentTimeMillis() < deadline)
            Thread.sleep(50);
        // The written file holds the restored entry's id.
        assertTrue(Files.readString(file).contains(id));
    }

    @Test
    void nbtEditorPageIsImported() throws Exception {
        // One item compound in the shape of an inventory slot: slot 0, item id and count.
        CompoundTag item = new CompoundTag();
        item.putByte("Slot", (byte) 0);
        item.putString("id", "minecraft:diamond_sword");
        item.putInt("count", 1);
        ListTag items = new ListTag();
        items.add(item);
        CompoundTag page = new CompoundTag();
        page.put("Items", items);
        // The page records the running game's data version.
        page.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
        // The page goes under nbteditor/client_chest in the fixture's game directory, where the
        // nbteditor import source reads from.
        Path dir = client.gameDir.resolve("nbteditor/client_chest");
        Files.createDirectories(dir);
        // The page is written as compressed NBT in page1.nbt.
        NbtIo.writeCompressed(page, dir.resolve("page1.nbt"));

        // import_open reports how many items are valid, here 1, and a token for the commit.
        JsonObject opened = vault("i1", "op:'import_open',source:'nbteditor'");
        assertEquals(1, opened.get("valid").getAsInt(), opened.toString());
        // import_commit takes the token from the import_open reply.
        JsonObject committed = vault("i2", "op:'import_commit',token:'" + opened.get("token").getAsString() + "'");
        assertTrue(committed.get("ok").getAsBoolean(), committed.toString());
        // After the commit, a list query by the item's id finds the one imported entry.
        assertEquals(1, vault("i3", "op:'list',query:'minecraft:diamond_sword'").getAsJsonArray("entries").size());
    }
}
