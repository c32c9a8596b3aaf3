/*
 * Exercises VaultStore through its JSON op interface, with each test opening a store on vault.json
 * in a fresh temporary folder. Ops are written as lenient JSON strings, run through one shared
 * stack validator, and checked by the fields of their replies. The store reads time from a counter
 * the test moves by hand, so undo expiry is exact. Covered: moving entries between pages,
 * reordering and deleting pages with undo, token expiry, backups taken on startup, on demand and
 * on restore, and recovery from a corrupt vault file.
 */
package dev.pellano.editor.vault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.pellano.editor.registry.search.Pinyin;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The vault store's rules: pages and moves, undo expiry, backups, a corrupt file set aside. */
class VaultStoreTest {
    /**
     * Registry access built only from the built-in registries; the validator below checks stacks
     * against it.
     */
    static final RegistryAccess ACCESS = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    /**
     * Passed to every execute call made by run, so every saved stack goes through
     * VaultStacks.validate.
     */
    static final VaultStore.Validator VALIDATOR = stack -> VaultStacks.validate(stack, ACCESS);
    /**
     * Each test instance starts the clock at 1,000,000, and it moves only when a test calls
     * addAndGet. A token's age is therefore exactly what the test adds.
     */
    final AtomicLong clock = new AtomicLong(1_000_000L);
    @TempDir Path dir;

    /**
     * Every call opens a new store on the same vault.json, so a second open in one test reloads
     * what an earlier store flushed.
     */
    VaultStore open() throws IOException {
        return new VaultStore(dir.resolve("vault.json"), 4671, "1.0.0",
                new Pinyin(Pinyin.class.getResourceAsStream("/assets/cadeditor/ui/js/pinyin-data.js")), clock::get);
    }

    /**
     * Gson's parseString is lenient, which is why the ops can use single quotes and unquoted keys.
     */
    static JsonObject run(VaultStore store, String json) {
        return store.execute(JsonParser.parseString(json).getAsJsonObject(), VALIDATOR);
    }

    /**
     * force is true and the stack is a plain 3 stone with empty comps and removed maps, so the
     * save is expected to succeed. The new entry's id is read from the reply's entry object.
     */
    static String save(VaultStore store, String name) {
        return run(store, "{op:'save',requestId:'s',force:true,name:'" + name + "',stack:{id:'minecraft:stone',count:3,comps:{},removed:{}}}")
                .getAsJsonObject("entry").get("id").getAsString();
    }

    @Test
    void pagesMovesAndPageDeleteWithUndo() throws IOException {
        try (VaultStore store = open()) {
            String id = save(store, "Rock");
            String page = run(store, "{op:'page_create',requestId:'p',name:'Ores'}").getAsJsonObject("page").get("id").getAsString();
            run(store, "{op:'move',requestId:'m',ids:['" + id + "'],page:'" + page + "'}");
            assertEquals(page, run(store, "{op:'list',requestId:'l',page:'" + page + "'}")
                    .getAsJsonArray("entries").get(0).getAsJsonObject().get("page").getAsString());
            // Moving the new page to index 0 puts it before "default" in the returned order.
            assertEquals("[\"" + page + "\",\"default\"]",
                    run(store, "{op:'page_move',requestId:'o',page:'" + page + "',to:0}").get("order").toString());
            // entries:'delete' removes the page's entries with it, which leaves one page in total.
            JsonObject deleted = run(store, "{op:'page_delete',requestId:'d',page:'" + page + "',entries:'delete'}");
            assertEquals(1, run(store, "{op:'pages',requestId:'q'}").get("total").getAsInt());
            run(store, "{op:'restore',requestId:'r',token:'" + deleted.get("token").getAsString() + "'}");
            JsonObject pages = run(store, "{op:'pages',requestId:'q'}");
            assertEquals(2, pages.get("total").getAsInt());
            // After the restore the restored page is listed first with count 1, so the undo
            // brought back the moved entry as well as the page.
            assertEquals(1, pages.getAsJsonArray("pages").get(0).getAsJsonObject().get("count").getAsInt(), pages.toString());
        }
    }

    @Test
    void undoExpiresAfterThirtySeconds() throws IOException {
        try (VaultStore store = open()) {
            String id = save(store, "Rock");
            String token = run(store, "{op:'delete',requestId:'d',ids:['" + id + "']}").get("token").getAsString();
            // Advancing by exactly 30000 already makes the token expire, so the limit counts the
            // boundary itself as too late.
            clock.addAndGet(30_000L);
            VaultStore.Failure late = assertThrows(VaultStore.Failure.class,
                    () -> run(store, "{op:'restore',requestId:'r',token:'" + token + "'}"));
            assertEquals("UNDO_EXPIRED", late.code);
        }
    }

    @Test
    void backupsAreTakenListedAndRestored() throws Exception {
        try (VaultStore store = open()) {
            save(store, "First");
            assertTrue(store.flushNow());
        }
        // Reopening a file that already holds "First" makes the store take a backup whose name
        // contains -startup, and it is listed first here.
        try (VaultStore store = open()) {
            save(store, "Second");
            assertTrue(store.flushNow());
            String startup = store.listBackups().get(0).getAsJsonObject().get("name").getAsString();
            assertTrue(startup.contains("-startup"), startup);
            String manual = store.backupNow().get();
            assertTrue(manual.contains("-manual"), manual);
            // The startup backup was taken before "Second" was saved, so after restoring it the
            // list holds one entry.
            store.restoreBackup(store.readBackup(startup));
            assertEquals(1, run(store, "{op:'list',requestId:'l'}").get("total").getAsInt());
            assertTrue(store.flushNow());
            // Restoring leads to a backup named with -restore by the time the next flush returns.
            assertTrue(store.listBackups().toString().contains("-restore"));
        }
    }

    @Test
    void corruptFileIsSetAsideAndTheBackupCopyLoaded() throws IOException {
        try (VaultStore store = open()) {
            save(store, "Kept");
            // Two flushes with a save between them, so the file holds two entries while the backup
            // copy the store later falls back to holds fewer.
            store.flushNow();
            save(store, "Later");
            store.flushNow();
        }
        // Overwrites the flushed file with text that is not valid JSON.
        Files.writeString(dir.resolve("vault.json"), "{not json");
        try (VaultStore store = open()) {
            JsonObject list = run(store, "{op:'list',requestId:'l'}");
            assertEquals("RECOVERED_BACKUP", list.get("warning").getAsString());
            // The store reports RECOVERED_BACKUP and loads one entry, not the two that were last
            // flushed.
            assertEquals(1, list.get("total").getAsInt());
        }
        try (var files = Files.list(dir)) {
            // The broken file is kept beside the vault under a name that starts with
            // vault.json.corrupt-.
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("vault.json.corrupt-")));
        }
    }
}
