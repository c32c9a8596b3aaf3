/*
 * Keeps every history record in an insertion-ordered map and mirrors each change as one JSONL
 * journal line with the op header, add, edit or delete. open creates the directory, replays the
 * journal in file order to rebuild the map and nextId, applies retention, and then either writes a
 * fresh snapshot or opens an append writer. The public mutators are synchronized: each changes the
 * map first and then calls append, which queues the write on the single io thread. Compaction
 * snapshots are taken under the same lock, so they already contain the change that triggered them.
 * close blocks further changes, drains the queue and closes the writer.
 */
package dev.pellano.editor.history;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration history for one process: all records live in memory, every change is
 * appended to a JSONL journal, and the journal is rewritten as a snapshot (a header
 * line plus one line per record) once it has more than twice as many lines as there
 * are records, and at least {@value #MIN_COMPACT}. Startup and {@link #close()} block;
 * ordinary writes go to a background thread and never wait for the disk.
 *
 * <p>Damaged journal lines are skipped on replay and counted in the log.
 */
public final class HistoryStore implements AutoCloseable {
    public static final String FILE = "history.jsonl";
    private static final Logger LOG = LoggerFactory.getLogger("cadeditor.history");
    /**
     * The compaction floor is max(MIN_COMPACT, twice the record count). With 300 records the
     * journal compacts once it passes 1,024 lines; with 2,000 records, once it passes 4,000.
     */
    private static final int MIN_COMPACT = 1024;

    private final Path file;
    private final HistorySettings settings;
    private final LongSupplier clock;
    /** Insertion order, so the first entry is the oldest record. */
    private final LinkedHashMap<Long, HistoryRecord> records = new LinkedHashMap<>();
    /**
     * A single worker writes journal lines in the order they were queued; as a daemon thread it
     * does not keep the JVM alive.
     */
    private final ExecutorService io;

    /**
     * Stays null until load finishes, and applyRetention uses that null to skip journaling deletes
     * during startup.
     */
    private BufferedWriter writer;
    /**
     * Replay raises this past the highest id seen and past the header's nextId, so ids freed by
     * deletions are not handed out again after a compaction drops their add lines.
     */
    private long nextId = 1;
    /**
     * Counts the non-blank lines replayed plus every line appended since, and is reset to the
     * snapshot size after a compaction.
     */
    private int journalLines;
    private int skippedLines;
    private boolean closed;

    private HistoryStore(Path directory, HistorySettings settings, LongSupplier clock) {
        this.file = directory.resolve(FILE);
        this.settings = settings;
        this.clock = clock;
        this.io = Executors.newSingleThreadExecutor(r -> {
            var thread = new Thread(r, "CAD-Editor-History");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Open (and replay) the history journal in {@code directory}. */
    public static HistoryStore open(Path directory, HistorySettings settings,
                                    LongSupplier clock) throws IOException {
        Files.createDirectories(directory);
        var store = new HistoryStore(directory, settings, clock);
        store.load();
        return store;
    }

    private void load() throws IOException {
        if (Files.exists(file)) {
            try (var lines = Files.lines(file, StandardCharsets.UTF_8)) {
                // Order matters, because edit and delete lines refer to ids added by earlier
                // lines.
                lines.forEach(this::replay);
            }
        }
        if (skippedLines > 0) {
            LOG.warn("[CAD-Editor-History] {}: skipped {} damaged line(s)", file, skippedLines);
        }
        // Retention runs before a writer exists and journals nothing, so any drop,
        // damaged line or oversized journal is settled with a fresh snapshot.
        int dropped = applyRetention("system:retention").size();
        // A missing file also takes this branch, and the snapshot creates it; with no records it
        // holds just the header line.
        if (dropped > 0 || skippedLines > 0 || !Files.exists(file)
                || journalLines > Math.max(MIN_COMPACT, records.size() * 2)) {
            rewrite();
        } else {
            writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        LOG.debug("[CAD-Editor-History] {} record(s) in {}", records.size(), file);
    }

    private void replay(String line) {
        // Blank lines are neither counted as journal lines nor treated as damaged.
        if (line.isBlank()) return;
        journalLines++;
        try {
            var json = JsonParser.parseString(line).getAsJsonObject();
            switch (json.get("op").getAsString()) {
                // The header only raises nextId; its version field is not read.
                case "header" -> nextId = Math.max(nextId, json.get("nextId").getAsLong());
                case "add" -> {
                    var record = HistoryRecord.fromJson(json.getAsJsonObject("record"));
                    // Putting an id that is already present replaces the record but keeps its
                    // original position in the insertion order.
                    records.put(record.id, record);
                    nextId = Math.max(nextId, record.id + 1);
                }
                case "edit" -> {
                    var record = records.get(json.get("id").getAsLong());
                    // An edit for an id that an earlier delete line removed is dropped silently
                    // and not counted as skipped.
                    if (record != null) record.edit(
                            json.has("note") ? json.get("note").getAsString() : null,
                            json.has("tags") ? strings(json.getAsJsonArray("tags")) : null,
                            json.get("by").getAsString(),
                            json.get("at").getAsLong());
                }
                case "delete" -> json.getAsJsonArray("ids").forEach(
                        id -> records.remove(id.getAsLong()));
                default -> skippedLines++;
            }
        } catch (RuntimeException e) {
            // Any parse error, missing field or wrong type counts the line as skipped instead of
            // aborting the load.
            skippedLines++;
        }
    }

    /** Record a completion; retention is applied and the journal compacts when warranted. */
    public synchronized HistoryRecord add(HistoryRecord draft) {
        requireOpen();
        // The id is taken before nextId is incremented, and the time comes from the injected
        // clock, not from the draft.
        var record = draft.withIdentity(nextId++, clock.getAsLong());
        records.put(record.id, record);
        var line = new JsonObject();
        line.addProperty("op", "add");
        line.add("record", record.toJson());
        append(line);
        // Only the oldest record is tested for expiry here, as a cheap check before a full pass;
        // firstEntry cannot be null because a record was just put.
        if (records.size() > settings.maxRecords() || expired(records.firstEntry().getValue())) {
            applyRetention("system:retention");
        }
        return record;
    }

    public synchronized Optional<HistoryRecord> get(long id) {
        return Optional.ofNullable(records.get(id));
    }

    /** A newest-first page; {@code total} is the number of records matching the query. */
    public record Page(int total, int page, int size, List<HistoryRecord> records) {
    }

    public synchronized Page query(HistoryQuery query, int page, int size) {
        // For example, page 2 with size 10 skips the first 20 matches, collects the 21st to 30th,
        // and still counts every match in total.
        if (page < 0 || size < 1 || size > 100) throw new IllegalArgumentException("page >= 0 and size 1-100");
        var out = new ArrayList<HistoryRecord>();
        int total = 0;
        // The offset is computed as a long so that a large page times size cannot overflow int.
        long from = (long) page * size;
        // Newest first.
        for (var record : records.sequencedValues().reversed()) {
            if (!query.matches(record)) continue;
            if (total >= from && out.size() < size) out.add(record);
            total++;
        }
        return new Page(total, page, size, List.copyOf(out));
    }

    public synchronized int size() {
        return records.size();
    }

    /** Set or clear the administrator note and replace the tags; null leaves a field alone. */
    public synchronized HistoryRecord edit(long id, String note, List<String> tags, String by) {
        requireOpen();
        var record = records.get(id);
        if (record == null) throw new IllegalArgumentException("no record #" + id);
        var validNote = note == null ? null : HistoryRecord.note(note);
        var validTags = tags == null ? null : HistoryRecord.tags(tags);
        var at = clock.getAsLong();
        record.edit(validNote, validTags, by, at);
        var line = new JsonObject();
        line.addProperty("op", "edit");
        line.addProperty("id", id);
        if (validNote != null) line.addProperty("note", validNote);
        if (validTags != null) {
            var array = new JsonArray();
            validTags.forEach(array::add);
            line.add("tags", array);
        }
        line.addProperty("by", by);
        line.addProperty("at", at);
        append(line);
        return record;
    }

    /** Delete specific ids; returns the ids that existed. */
    public synchronized List<Long> delete(Collection<Long> ids, String by) {
        // Ids that are not present are ignored, and only the removed ones are journaled; when none
        // exist, nothing is written.
        requireOpen();
        var removed = new ArrayList<Long>();
        for (long id : ids) {
            if (records.remove(id) != null) removed.add(id);
        }
        journalDelete(removed, by);
        return removed;
    }

    /** Delete everything matching a filter — an empty filter is rejected. */
    public synchronized List<Long> purge(HistoryQuery query, String by) {
        requireOpen();
        // Rejecting an empty filter keeps a single purge call from removing every record.
        if (query.isEmpty()) throw new IllegalArgumentException("purge needs at least one filter");
        var removed = new ArrayList<Long>();
        // removeIf on the values view removes entries from the map itself, and the ids are
        // collected oldest first.
        records.values().removeIf(record -> {
            if (!query.matches(record)) return false;
            removed.add(record.id);
            return true;
        });
        journalDelete(removed, by);
        return removed;
    }

    /** Evict expired and over-capacity records, oldest first; returns their ids. */
    private List<Long> applyRetention(String by) {
        var removed = new ArrayList<Long>();
        var iterator = records.values().iterator();
        while (iterator.hasNext()) {
            var record = iterator.next();
            if (records.size() > settings.maxRecords() || expired(record)) {
                iterator.remove();
                removed.add(record.id);
            } else {
                break; // oldest first: nothing later is expired or over capacity
            }
        }
        // During load the writer is still null, so these deletes are not journaled; load writes a
        // snapshot instead.
        if (writer != null) journalDelete(removed, by);
        return removed;
    }

    /**
     * With 180 days, a record expires when its time is more than 15,552,000,000 ms before the
     * clock's current value.
     */
    private boolean expired(HistoryRecord record) {
        return settings.retentionDays() > 0
                && record.time < clock.getAsLong() - TimeUnit.DAYS.toMillis(settings.retentionDays());
    }

    /**
     * The by and at fields are written for the record, but replay reads only ids from a delete
     * line.
     */
    private void journalDelete(List<Long> ids, String by) {
        if (ids.isEmpty()) return;
        var line = new JsonObject();
        line.addProperty("op", "delete");
        var array = new JsonArray();
        ids.forEach(array::add);
        line.add("ids", array);
        line.addProperty("by", by);
        line.addProperty("at", clock.getAsLong());
        append(line);
    }

    /**
     * This runs under the caller's lock. The compaction decision and the snapshot are taken
     * synchronously, so the snapshot matches the map at this moment, including the change being
     * appended, and the single line is then not written separately.
     */
    private void append(JsonObject line) {
        String text = line.toString();
        journalLines++;
        boolean compact = journalLines > Math.max(MIN_COMPACT, records.size() * 2);
        List<String> snapshot = compact ? snapshotLines() : null;
        if (compact) journalLines = snapshot.size();
        // The lambda reads the writer on the io thread, after any earlier queued snapshot has
        // replaced it. A failed write is only logged, so the change stays in memory while the
        // journal no longer reflects it.
        io.execute(() -> {
            try {
                if (snapshot != null) {
                    writeSnapshot(snapshot);
                } else {
                    writer.write(text);
                    writer.newLine();
                    writer.flush();
                }
            } catch (IOException e) {
                LOG.error("[CAD-Editor-History] cannot write {}; the record stays in memory only", file, e);
            }
        });
    }

    /**
     * Writes the header with the current nextId, then one add line per record in insertion order.
     * Earlier edits are folded into each record's JSON, so the snapshot needs no edit or delete
     * lines.
     */
    private List<String> snapshotLines() {
        var lines = new ArrayList<String>(records.size() + 1);
        var header = new JsonObject();
        header.addProperty("op", "header");
        header.addProperty("version", 1);
        header.addProperty("nextId", nextId);
        lines.add(header.toString());
        for (var record : records.values()) {
            var line = new JsonObject();
            line.addProperty("op", "add");
            line.add("record", record.toJson());
            lines.add(line.toString());
        }
        return lines;
    }

    /**
     * Runs synchronously during load, before a writer exists, so a failure here propagates out of
     * open.
     */
    private void rewrite() throws IOException {
        var lines = snapshotLines();
        journalLines = lines.size();
        writeSnapshot(lines);
    }

    /**
     * Writing a temporary file and then moving it atomically leaves either the old journal or the
     * complete snapshot on disk. The writer is reopened in append mode afterwards, on the old
     * journal if the snapshot could not be written.
     */
    private void writeSnapshot(List<String> lines) throws IOException {
        // Closing the old writer before the move means no buffered handle still points at the
        // replaced file.
        boolean reopen = writer != null;
        if (writer != null) writer.close();
        var temporary = file.resolveSibling(FILE + ".tmp");
        try {
            Files.write(temporary, lines, StandardCharsets.UTF_8);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // With no previous writer, as during load, the error propagates. Otherwise it is
            // logged, the old journal stays in place, and appending continues on it.
            if (!reopen) throw e;
            LOG.error("[CAD-Editor-History] cannot compact {}; appending to the old journal", file, e);
        }
        writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static List<String> strings(JsonArray array) {
        var out = new ArrayList<String>();
        array.forEach(element -> out.add(element.getAsString()));
        return out;
    }

    private void requireOpen() {
        if (closed) throw new IllegalStateException("history is closed");
    }

    @Override
    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        io.shutdown();
        try {
            // Queued writes get up to 10 seconds to finish; the writer is closed afterwards either
            // way, unless the wait is interrupted.
            if (!io.awaitTermination(10, TimeUnit.SECONDS)) {
                LOG.warn("[CAD-Editor-History] journal writes did not finish in 10s");
            }
            if (writer != null) writer.close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
