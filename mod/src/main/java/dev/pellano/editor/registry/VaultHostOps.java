/*
 * Serves the host side of vault requests. reply() dispatches each op: preview, commit and cancel
 * return a decorated JSON reply at once, while scans, imports and backups return null and later
 * patch a "vault.result" into the requesting document from the game thread, after blocking work
 * runs on one background IO thread. An import goes through import_open, which registers a Job per
 * driver and reads the source off-thread. tick() then decodes the items in bounded steps, and
 * finish() publishes a token-guarded Session that preview and commit must name. JOBS and SESSIONS
 * hold at most one job and one session per driver, and close() drops both.
 */
package dev.pellano.editor.registry;

import static dev.pellano.editor.EditorI18n.tr;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.oriel.mod.client.DocumentDriver;
import dev.pellano.editor.vault.VaultFileDialog;
import dev.pellano.editor.vault.VaultImports;
import dev.pellano.editor.vault.VaultStore;
import dev.pellano.editor.vault.VaultUpgrade;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;

/**
 * Host-side vault operations: importing items from files and other tools' data, and
 * backups. State is kept per driver and document, and import sessions expire.
 */
final class VaultHostOps {
    private VaultHostOps() {}

    /** Operations delegated to this class. */
    static final Set<String> OPS = Set.of(
            "import_scan", "import_open", "import_preview", "import_commit", "import_cancel",
            "backups", "backup_now", "backup_restore");

    /** Decoding handles this many entries per tick on the game thread. */
    private static final int DECODE_PER_TICK = 48;
    /** Character budget of one preview chunk. */
    private static final int PREVIEW_CHARS = 20_000;
    /** Preview + commit must follow within this window. */
    private static final long SESSION_MS = 10 * 60_000L;

    /** Single background thread for blocking vault IO off the game thread. */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "cadeditor-vault-io");
        // A daemon thread, so a queued IO task never keeps the JVM from exiting; being
        // single-threaded, scans, reads and backup work run one at a time in submission order.
        t.setDaemon(true);
        return t;
    });

    /** One running import per driver. */
    private static final class Job {
        /**
         * driver and document identify the requester; tick() drops the job once that driver is no
         * longer live or shows a different document.
         */
        DocumentDriver driver;
        Object document;
        /** The client level captured at start; the job is voided when it changes. */
        Object level;
        String requestId;
        String source;
        /**
         * Null while extraction is still running off-thread; read() sets it on the game thread,
         * and only then does tick() start decoding.
         */
        VaultImports.Source read;
        /**
         * Index-aligned with read.items(): rows.size() is both the count decoded so far and the
         * index of the next item to decode.
         */
        final List<VaultImports.Row> rows = new ArrayList<>();
    }

    /** The stored preview of one decoded import, addressable by commit. */
    private static final class Session {
        /**
         * A random UUID string that preview, commit and cancel must echo; requests read it clipped
         * to 36 characters, the length of a UUID string.
         */
        String token;
        String source;
        Object document;
        List<String> groups;
        List<VaultImports.Row> rows;
        /**
         * Parallel to rows, with duplicate[i] describing rows.get(i).
         */
        boolean[] duplicate;
        /**
         * Expiry in epoch milliseconds; tick() removes the session after it, and each successful
         * session() lookup pushes it SESSION_MS further out.
         */
        long until;
    }

    /**
     * Weak keys let an entry vanish once its driver is unreachable; a later finish() for the same
     * driver replaces that driver's earlier session.
     */
    private static final Map<DocumentDriver, Job> JOBS = new WeakHashMap<>();
    private static final Map<DocumentDriver, Session> SESSIONS = new WeakHashMap<>();

    static boolean handles(String op) {
        return OPS.contains(op);
    }

    /**
     * A read already queued on IO still runs, but it sets read on a Job that is no longer in JOBS,
     * so tick() never decodes it or delivers anything.
     */
    static void close(DocumentDriver driver) {
        JOBS.remove(driver);
        SESSIONS.remove(driver);
    }

    /** Upgrader to the current data version, or null without a level. */
    static VaultStore.Upgrader upgrader() {
        // Null until a client level is loaded, because the upgrader needs that level's registry
        // access.
        var level = Minecraft.getInstance().level;
        return level == null ? null : VaultUpgrade.upgrader(level.registryAccess(), currentVersion());
    }

    private static int currentVersion() {
        return SharedConstants.getCurrentVersion().dataVersion().version();
    }

    private static Path gameDir() {
        return Minecraft.getInstance().gameDirectory.toPath();
    }

    // ───────────────────────── dispatch ─────────────────────────

    static JsonObject reply(DocumentDriver driver, JsonObject r, VaultStore store) {
        // op and requestId are clipped to 32 and 128 characters. The document is captured now so
        // that late replies land only if this same document is still open.
        String op = VaultStore.text(r, "op", "", 32);
        String requestId = VaultStore.text(r, "requestId", "", 128);
        Object document = driver.document();
        return switch (op) {
            case "import_scan" -> {
                // The directory and the world flag are read here, before the hop to the IO thread,
                // so the background lambda never touches client state.
                var dir = gameDir();
                boolean world = Minecraft.getInstance().level != null;
                async(driver, document, requestId, op, store, () -> {
                    JsonObject out = new JsonObject();
                    out.add("sources", VaultImports.scan(dir));
                    out.addProperty("world", world);
                    return out;
                });
                yield null;
            }
            case "import_open" -> {
                open(driver, document, requestId, VaultStore.text(r, "source", "", 16), store);
                yield null;
            }
            // session() runs first and throws UPLOAD_EXPIRED when the token or document does not
            // match, so preview never sees a stale session.
            case "import_preview" -> store.decorate(preview(session(driver, r), r), op, requestId);
            case "import_commit" -> store.decorate(commit(driver, session(driver, r), r, store), op, requestId);
            case "import_cancel" -> {
                Session s = SESSIONS.get(driver);
                // A session is only removed when the token matches, yet the reply succeeds either
                // way; a running import job is not affected.
                if (s != null && s.token.equals(VaultStore.text(r, "token", "", 36))) SESSIONS.remove(driver);
                yield store.decorate(new JsonObject(), op, requestId);
            }
            case "backups" -> {
                async(driver, document, requestId, op, store, () -> {
                    JsonObject out = new JsonObject();
                    out.add("backups", store.listBackups());
                    out.addProperty("maxBackups", 20);
                    return out;
                });
                yield null;
            }
            case "backup_now" -> {
                // backupNow() yields a future whose completion hops onto the game thread before
                // either result or failure is delivered.
                store.backupNow().whenComplete((backupName, failure) -> Minecraft.getInstance().execute(() -> {
                    if (failure != null) {
                        deliverError(driver, document, requestId, op, failure);
                        return;
                    }
                    JsonObject out = new JsonObject();
                    out.addProperty("name", backupName);
                    deliver(driver, document, store.decorate(out, op, requestId));
                }));
                yield null;
            }
            case "backup_restore" -> {
                // A missing, non-primitive or false confirm is rejected synchronously, before any
                // backup is read.
                if (!r.has("confirm") || !r.get("confirm").isJsonPrimitive()
                        || !r.get("confirm").getAsBoolean())
                    throw new VaultStore.Failure("BAD_REQUEST",
                            tr("cadeditor.message.vaulthostops.restore_needs_confirm"));
                String name = VaultStore.text(r, "name", "", 128);
                // The backup is read on the IO thread, but restoreBackup runs on the game thread,
                // and only after the liveness check below.
                IO.execute(() -> {
                    try {
                        VaultStore.Loaded loaded = store.readBackup(name);
                        Minecraft.getInstance().execute(() -> {
                            // Re-checked on the game thread: a closed or replaced
                            // document gets nothing painted into it.
                            if (!VaultChannel.live(driver) || driver.document() != document) return;
                            try {
                                deliver(driver, document,
                                        store.decorate(store.restoreBackup(loaded), op, requestId));
                            } catch (RuntimeException failure) {
                                // A restore failure is reported in-band like any other, rather
                                // than escaping the game-thread task.
                                deliverError(driver, document, requestId, op, failure);
                            }
                        });
                    } catch (Exception failure) {
                        // A read failure is also moved to the game thread, so deliverError can
                        // apply its liveness check there.
                        Minecraft.getInstance().execute(
                                () -> deliverError(driver, document, requestId, op, failure));
                    }
                });
                yield null;
            }
            // Unreachable for ops listed in OPS; anything else is rejected synchronously.
            default -> throw new VaultStore.Failure("UNKNOWN_OP",
                    tr("cadeditor.message.vaultstore.unknown_vault_operation"));
        };
    }

    // ───────────────────────── async replies ─────────────────────────

    @FunctionalInterface
    private interface Work {
        /**
         * May throw checked exceptions; async() turns any failure into an in-band error reply.
         */
        JsonObject run() throws Exception;
    }

    /** Runs blocking host work off-thread, then paints the result (decorated) on the game
     *  thread into the document that asked — never into whichever one is open later. */
    private static void async(DocumentDriver driver, Object document, String requestId, String op,
                              VaultStore store, Work work) {
        // Both the success and the failure path end in a game-thread task, so deliver() always
        // checks liveness and document identity on that thread.
        IO.execute(() -> {
            try {
                JsonObject out = work.run();
                Minecraft.getInstance().execute(() ->
                        deliver(driver, document, store.decorate(out, op, requestId)));
            } catch (Exception failure) {
                Minecraft.getInstance().execute(() ->
                        deliverError(driver, document, requestId, op, failure));
            }
        });
    }

    private static void deliver(DocumentDriver driver, Object document, JsonObject out) {
        // Results for a closed driver, or for a driver now showing another document, are dropped
        // silently, so callers need no checks of their own.
        if (!VaultChannel.live(driver) || driver.document() != document) return;
        driver.patchJson("vault.result", out.toString());
    }

    /** In-band error reply, delivered on the same channel as results. */
    private static void deliverError(DocumentDriver driver, Object document, String requestId, String op,
                                     Throwable failure) {
        // backupNow() futures wrap failures in CompletionException; unwrapping keeps a Failure's
        // code. A wrapped Failure("BUSY") reports error "BUSY", and any other exception reports
        // "STORAGE_FAILED".
        Throwable cause = failure instanceof CompletionException
                && failure.getCause() != null ? failure.getCause() : failure;
        JsonObject out = new JsonObject();
        out.addProperty("version", 1);
        out.addProperty("requestId", requestId);
        out.addProperty("op", op);
        out.addProperty("ok", false);
        out.addProperty("error", cause instanceof VaultStore.Failure f
                ? f.code : "STORAGE_FAILED");
        // With no message the reason falls back to the exception's simple class name, clipped to
        // 512 characters.
        String reason = cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
        out.addProperty("reason", VaultStore.clip(reason, 512));
        deliver(driver, document, out);
    }

    // ───────────────────────── import: open + decode ─────────────────────────

    private static void open(DocumentDriver driver, Object document, String requestId, String source,
                             VaultStore store) {
        // The checks run in order: a loaded world, a known source, then no job for this driver and
        // no file dialog open; each failure throws before any job exists.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null)
            throw new VaultStore.Failure("UNAVAILABLE", tr("cadeditor.message.vaulthostops.import_needs_world"));
        if (!Set.of("file", "nbteditor", "librarian", "hotbar").contains(source))
            throw new VaultStore.Failure("BAD_REQUEST", tr("cadeditor.message.vaulthostops.unknown_source"));
        if (JOBS.containsKey(driver) || VaultFileDialog.open())
            throw new VaultStore.Failure("BUSY", tr("cadeditor.message.vaulthostops.import_busy"));

        Job job = new Job();
        job.driver = driver;
        job.document = document;
        job.level = mc.level;
        job.requestId = requestId;
        job.source = source;
        // The job is registered before any read starts, so a second import_open from the same
        // driver gets BUSY until this one finishes or fails.
        JOBS.put(driver, job);

        var dir = gameDir();
        // The data version is captured once here and passed to the reader, so every item of this
        // read is targeted at the same version.
        int current = currentVersion();
        if (source.equals("file")) {
            // The chosen file is read off-thread; an error or cancel frees the job slot.
            try {
                VaultFileDialog.pick(dir, picked -> {
                    // A picker error becomes UNAVAILABLE and an empty path (a cancelled pick)
                    // becomes CANCELLED; both free the slot before replying.
                    if (picked.error() != null || picked.path().isEmpty()) {
                        JOBS.remove(driver);
                        deliverError(driver, document, requestId, "import_open",
                                picked.error() != null
                                        ? new VaultStore.Failure("UNAVAILABLE",
                                        tr("cadeditor.message.vaultfiledialog.unavailable",
                                                VaultStore.clip(picked.error(), 200)))
                                        : new VaultStore.Failure("CANCELLED",
                                        tr("cadeditor.message.vaulthostops.cancelled")));
                        return;
                    }
                    Path file = picked.path().get();
                    read(job, () -> VaultImports.readFile(file, VaultImports.Limits.DEFAULT, current));
                });
            } catch (RuntimeException failure) {
                // Freeing the slot before rethrowing lets reply() report the failure synchronously
                // without leaving the driver BUSY.
                JOBS.remove(driver); // the picker failed to open
                throw failure;
            }
            return;
        }
        // The source was already validated against the four names, so the default branch covers
        // only "hotbar".
        read(job, () -> switch (source) {
            case "nbteditor" -> VaultImports.readNbtEditor(dir, VaultImports.Limits.DEFAULT, current);
            case "librarian" -> VaultImports.readLibrarian(dir, VaultImports.Limits.DEFAULT, current);
            default -> VaultImports.readHotbar(dir, VaultImports.Limits.DEFAULT, current);
        });
    }

    /** Reads + extracts off-thread, then hands the result to the game-thread decode; a read
     *  failure is reported to the requester and the job slot freed. */
    private static void read(Job job, Reader reader) {
        IO.execute(() -> {
            try {
                VaultImports.Source source = reader.read();
                Minecraft.getInstance().execute(() -> {
                    // Publishing the source here, on the game thread, is what marks the job ready
                    // for tick().
                    job.read = source;
                    // decoding proceeds in tick() budgets below
                });
            } catch (Exception failure) {
                Minecraft.getInstance().execute(() -> {
                    // The two-argument remove frees the slot only if this exact job is still
                    // mapped, so it never evicts a newer job registered after close().
                    JOBS.remove(job.driver, job);
                    deliverError(job.driver, job.document, job.requestId, "import_open", failure);
                });
            }
        });
    }

    @FunctionalInterface
    private interface Reader {
        VaultImports.Source read() throws Exception;
    }

    /** Game-thread tick: session expiry, bounded decode of running imports, and each
     *  finished session announced to its document. */
    static void tick(VaultStore store) {
        // Expiry runs first and runs even when store is null; decoding needs a store, so jobs just
        // wait while it is null.
        long now = System.currentTimeMillis();
        SESSIONS.values().removeIf(s -> now > s.until);
        if (store == null) return;
        Minecraft mc = Minecraft.getInstance();
        // A copy is iterated because jobs are removed from JOBS inside the loop.
        for (Job job : List.copyOf(JOBS.values())) {
            if (job.read == null) continue; // still extracting off-thread
            if (!VaultChannel.live(job.driver) || job.driver.document() != job.document) {
                JOBS.remove(job.driver, job);
                continue;
            }
            // The level is compared by identity: a job started in one world is voided as soon as
            // the client level is a different object or absent.
            if (mc.level == null || mc.level != job.level) {
                // A missing or changed level voids the job.
                JOBS.remove(job.driver, job);
                deliverError(job.driver, job.document, job.requestId, "import_open",
                        new VaultStore.Failure("UNAVAILABLE",
                                tr("cadeditor.message.vaulthostops.world_changed")));
                continue;
            }
            var access = mc.level.registryAccess();
            int current = currentVersion();
            var items = job.read.items();
            // Each call decodes at most DECODE_PER_TICK items; 130 items take three ticks (48, 96,
            // then 130), and finish() runs on the third.
            for (int n = 0; n < DECODE_PER_TICK && job.rows.size() < items.size(); n++)
                job.rows.add(VaultImports.prepare(items.get(job.rows.size()), access, current));
            if (job.rows.size() < items.size()) continue;
            JOBS.remove(job.driver, job);
            // The job is removed before finish() publishes the session, so a new import_open is
            // accepted as soon as the summary goes out.
            deliver(job.driver, job.document, store.decorate(finish(job, store), "import_open", job.requestId));
        }
    }

    /** Publishes the decoded import as a session and reports the preview summary. */
    private static JsonObject finish(Job job, VaultStore store) {
        Session s = new Session();
        s.token = UUID.randomUUID().toString();
        s.source = job.source;
        s.document = job.document;
        s.groups = job.read.groups();
        // The rows are copied, so the session keeps its own list, detached from the job's growing
        // one.
        s.rows = List.copyOf(job.rows);
        s.duplicate = new boolean[s.rows.size()];
        s.until = System.currentTimeMillis() + SESSION_MS;

        // seen starts from the vault's item hashes; add() returns false for a hash already in the
        // vault or on an earlier row, so only the later occurrences are flagged.
        Set<String> seen = store.itemHashes();
        int valid = 0, kept = 0, invalid = 0, duplicates = 0;
        int[] perGroup = new int[s.groups.size()];
        for (int i = 0; i < s.rows.size(); i++) {
            VaultImports.Row row = s.rows.get(i);
            // Rows with an out-of-range group are still classified but are not counted under any
            // group.
            if (row.group() >= 0 && row.group() < perGroup.length) perGroup[row.group()]++;
            // A row with no prepared value is invalid, one prepared with a reason is kept, and any
            // other row is valid; each row lands in exactly one of the three counts.
            if (row.prepared() == null) invalid++;
            else if (row.prepared().reason() != null) kept++;
            else valid++;
            if (row.hash() != null && !seen.add(row.hash())) {
                s.duplicate[i] = true;
                duplicates++;
            }
        }
        SESSIONS.put(job.driver, s);

        JsonObject out = new JsonObject();
        out.addProperty("token", s.token);
        out.addProperty("source", s.source);
        out.addProperty("total", s.rows.size());
        out.addProperty("valid", valid);
        out.addProperty("kept", kept);
        out.addProperty("invalid", invalid);
        out.addProperty("duplicates", duplicates);
        JsonArray groups = new JsonArray();
        // Only groups with at least one row are listed, and the list stops at 100 entries.
        for (int g = 0; g < s.groups.size() && groups.size() < 100; g++) {
            if (perGroup[g] == 0) continue;
            JsonObject groupObj = new JsonObject();
            groupObj.addProperty("index", g);
            groupObj.addProperty("label", s.groups.get(g));
            groupObj.addProperty("count", perGroup[g]);
            groups.add(groupObj);
        }
        out.add("groups", groups);
        JsonArray warnings = new JsonArray();
        job.read.warnings().forEach(warnings::add);
        out.add("warnings", warnings);
        return out;
    }

    // ───────────────────────── import: preview + commit ─────────────────────────

    private static Session session(DocumentDriver driver, JsonObject r) {
        // The session must belong to this driver, to the document open now, and to the echoed
        // token; any mismatch reads as expired.
        Session s = SESSIONS.get(driver);
        if (s == null || s.document != driver.document()
                || !s.token.equals(VaultStore.text(r, "token", "", 36)))
            throw new VaultStore.Failure("UPLOAD_EXPIRED", tr("cadeditor.message.vaulthostops.preview_expired"));
        s.until = System.currentTimeMillis() + SESSION_MS;
        return s;
    }

    /** One paged preview chunk — capped by rows and by characters, whichever is first. */
    private static JsonObject preview(Session s, JsonObject r) {
        // The offset may equal rows.size(), which yields an empty, done chunk; the limit defaults
        // to 60 and must lie between 1 and 100.
        int offset = intField(r, "offset", 0, 0, s.rows.size());
        int limit = intField(r, "limit", 60, 1, 100);
        JsonArray rows = new JsonArray();
        int chars = 0, i = offset;
        for (; i < s.rows.size() && rows.size() < limit; i++) {
            VaultImports.Row row = s.rows.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("i", i);
            o.addProperty("g", row.group());
            o.addProperty("kind", row.kind());
            o.addProperty("id", row.id());
            o.addProperty("count", row.count());
            o.addProperty("name", VaultStore.clip(row.name(), 120));
            o.addProperty("bytes", row.bytes());
            boolean ok = row.prepared() != null && row.prepared().reason() == null;
            o.addProperty("ok", ok);
            if (row.prepared() != null && row.prepared().reason() != null) {
                o.addProperty("kept", true);
                o.addProperty("reason", VaultStore.clip(row.prepared().reason(), 300));
            }
            if (row.prepared() == null)
                o.addProperty("reason", VaultStore.clip(row.error(), 300));
            if (s.duplicate[i]) o.addProperty("duplicate", true);
            // The size is measured as serialized JSON, and a row that would push the total past
            // PREVIEW_CHARS ends the chunk without being added. With rows of 300 characters, 66
            // would fit, so the 60-row limit stops first.
            int n = o.toString().length();
            if (chars + n > PREVIEW_CHARS) break;
            rows.add(o);
            chars += n;
        }
        JsonObject out = new JsonObject();
        out.addProperty("token", s.token);
        out.add("rows", rows);
        out.addProperty("total", s.rows.size());
        out.addProperty("offset", offset);
        // i is the first row not sent, so the client continues from nextOffset; done holds once it
        // reaches the total.
        out.addProperty("nextOffset", i);
        out.addProperty("done", i >= s.rows.size());
        return out;
    }

    /** Imports the selected rows into the vault. */
    private static JsonObject commit(DocumentDriver driver, Session s, JsonObject r, VaultStore store) {
        // When given, selected needs exactly one '0' or '1' per row; without it, every decodable
        // row is imported.
        String selected = r.has("selected") ? VaultStore.text(r, "selected", "", s.rows.size()) : null;
        if (selected != null && (selected.length() != s.rows.size() || !selected.matches("[01]*")))
            throw new VaultStore.Failure("BAD_REQUEST", tr("cadeditor.message.vaulthostops.selection_invalid"));
        // Defaults to "skip"; only "skip" and "keep" are accepted, and "skip" is passed to
        // importBatches as true.
        String dedupe = VaultStore.text(r, "dedupe", "skip", 8);
        if (!Set.of("skip", "keep").contains(dedupe))
            throw new VaultStore.Failure("BAD_REQUEST", tr("cadeditor.message.vaulthostops.selection_invalid"));

        List<List<VaultStore.Prepared>> perGroup = new ArrayList<>();
        List<List<Integer>> rowsOf = new ArrayList<>();
        for (int g = 0; g < s.groups.size(); g++) {
            perGroup.add(new ArrayList<>());
            rowsOf.add(new ArrayList<>());
        }
        int unselected = 0;
        for (int i = 0; i < s.rows.size(); i++) {
            VaultImports.Row row = s.rows.get(i);
            // Rows with no prepared value or with a bad group are excluded here and are not
            // counted as unselected.
            if (row.prepared() == null || row.group() < 0 || row.group() >= perGroup.size()) continue;
            if (selected != null && selected.charAt(i) != '1') {
                unselected++;
                continue;
            }
            perGroup.get(row.group()).add(row.prepared());
            // rowsOf records each prepared item's preview row in batch order, so a batch position
            // maps back to its row.
            rowsOf.get(row.group()).add(i);
        }
        List<VaultStore.Batch> batches = new ArrayList<>();
        // One batch is built per group, including empty groups, so the batch list is index-aligned
        // with s.groups.
        for (int g = 0; g < s.groups.size(); g++)
            batches.add(new VaultStore.Batch(s.groups.get(g), perGroup.get(g)));

        JsonObject out = store.importBatches(batches, dedupe.equals("skip"));
        // Translate per-group batch coordinates back to preview rows for the report.
        for (JsonElement e : out.getAsJsonArray("errors")) {
            JsonObject err = e.getAsJsonObject();
            if (!err.has("index")) continue;
            int g = err.get("group").getAsInt();
            int index = err.get("index").getAsInt();
            if (g < rowsOf.size() && index < rowsOf.get(g).size()) {
                int row = rowsOf.get(g).get(index);
                err.addProperty("i", row);
                err.addProperty("name", VaultStore.clip(s.rows.get(row).name(), 120));
            }
        }
        out.addProperty("unselected", unselected);
        // Only a successful commit consumes the session; if importBatches throws, the session
        // stays and the commit can be retried.
        SESSIONS.remove(driver);
        return out;
    }

    /**
     * A missing or null key yields the fallback. Any non-numeric value, fraction (such as 2.5),
     * value beyond int, or value outside min and max throws BAD_REQUEST; the range miss is raised
     * as ArithmeticException so one catch handles every case.
     */
    private static int intField(JsonObject r, String key, int fallback, int min, int max) {
        if (!r.has(key) || r.get(key).isJsonNull()) return fallback;
        try {
            var n = r.get(key).getAsBigDecimal().intValueExact();
            if (n < min || n > max) throw new ArithmeticException();
            return n;
        } catch (RuntimeException bad) {
            throw new VaultStore.Failure("BAD_REQUEST",
                    tr("cadeditor.message.vaultstore.must_integer", key, min, max));
        }
    }
}
