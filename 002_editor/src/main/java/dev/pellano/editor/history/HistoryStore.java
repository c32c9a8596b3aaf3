/*
 * Keeps an in-memory, insertion-ordered map of history records backed by an append-only JSON-lines
 * journal. open creates the directory and replays the journal's header, add, edit and delete
 * lines. It then applies retention and either rewrites a compact snapshot or opens the file for
 * appending. Each mutating method changes the map under the monitor, then queues one journal line
 * on a single daemon thread. Once the journal passes max(1024, twice the record count) lines, that
 * queued task replaces the whole file with a snapshot instead. close blocks further changes and
 * waits up to 10 seconds for queued writes.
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HistoryStore implements AutoCloseable {
    public static final String FILE = "history.jsonl";
    private static final Logger LOG = LoggerFactory.getLogger("cadeditor.history");
    /**
     * Floor of the compaction threshold: with 300 records the journal is compacted past 1024
     * lines, and with 800 records past 1600.
     */
    private static final int MIN_COMPACT = 1024;

    private final Path file;
    private final HistorySettings settings;
    private final LongSupplier clock;
    /**
     * Keyed by id in insertion order; add hands out rising ids, so the first entry is the earliest
     * added, which retention and the newest-first query depend on.
     */
    private final LinkedHashMap<Long, HistoryRecord> records = new LinkedHashMap<>();
    /**
     * One worker thread runs journal tasks in submission order, so lines reach the file in the
     * order the map changed; being a daemon, it does not keep the JVM running.
     */
    private final ExecutorService io;
    /**
     * Null until load opens it; after that it is used and reopened only by tasks on the io thread.
     */
    private BufferedWriter writer;
    private long nextId = 1;
    /**
     * Non-blank lines currently in the file, counting replayed and appended ones; reset to the
     * snapshot's size after each compaction.
     */
    private int journalLines;
    private int skippedLines;
    private boolean closed;

    private HistoryStore(Path directory, HistorySettings settings, LongSupplier clock) {
        this.file = directory.resolve(FILE);
        this.settings = settings;
        this.clock = clock;
        this.io = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "CAD-Editor-History");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * load runs on the calling thread before the store is returned, so its rewrite finishes before
     * any io task is queued.
     */
    public static HistoryStore open(Path directory, HistorySettings settings,
                                    LongSupplier clock) throws IOException {
        Files.createDirectories(directory);
        HistoryStore store = new HistoryStore(directory, settings, clock);
        store.load();
        return store;
    }

    private void load() throws IOException {
        if (Files.exists(file)) {
            try (Stream<String> lines = Files.lines(file, StandardCharsets.UTF_8)) {
                lines.forEach(this::replay);
            }
        }
        if (skippedLines > 0) {
            LOG.warn("[CAD-Editor-History] {}: skipped {} damaged line(s)", file, skippedLines);
        }
        // writer is still null here, so these removals are not journaled; a non-zero count forces
        // the rewrite below instead.
        int dropped = applyRetention("system:retention").size();
        // Rewrites when retention dropped records, damaged lines were skipped (so they are not
        // reported again next time), the file does not exist yet, or the journal is bloated.
        if (dropped > 0 || skippedLines > 0 || !Files.exists(file)
                || journalLines > Math.max(MIN_COMPACT, records.size() * 2)) {
            rewrite();
        } else {
            writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        LOG.debug("[CAD-Editor-History] {} record(s) in {}", records.size(), file);
    }

    /**
     * Any parse error, missing field or unknown op counts as one skipped line instead of aborting
     * the load, so a truncated last line costs only that entry.
     */
    private void replay(String line) {
        if (line.isBlank()) return;
        journalLines++;
        try {
            JsonObject json = JsonParser.parseString(line).getAsJsonObject();
            switch (json.get("op").getAsString()) {
                // The header keeps the counter past deleted ids: after adding 1 to 10 and deleting
                // 8 to 10, a snapshot holds records 1 to 7 plus nextId 11, so the next add gets
                // 11, not 8.
                case "header" -> nextId = Math.max(nextId, json.get("nextId").getAsLong());
                case "add" -> {
                    HistoryRecord record = HistoryRecord.fromJson(json.getAsJsonObject("record"));
                    records.put(record.id, record);
                    nextId = Math.max(nextId, record.id + 1);
                }
                case "edit" -> {
                    // An edit whose record is no longer present is ignored.
                    HistoryRecord record = records.get(json.get("id").getAsLong());
                    if (record != null) {
                        record.edit(
                                json.has("note") ? json.get("note").getAsString() : null,
                                json.has("tags") ? strings(json.getAsJsonArray("tags")) : null,
                                json.get("by").getAsString(),
                                json.get("at").getAsLong());
                    }
                }
                case "delete" -> json.getAsJsonArray("ids")
                        .forEach(id -> records.remove(id.getAsLong()));
                default -> skippedLines++;
            }
        } catch (RuntimeException ignored) {
            skippedLines++;
        }
    }

    /**
     * The record is put in the map before append, so a compaction snapshot taken there already
     * contains it.
     */
    public synchronized HistoryRecord add(HistoryRecord draft) {
        requireOpen();
        HistoryRecord record = draft.withIdentity(nextId++, clock.getAsLong());
        records.put(record.id, record);
        JsonObject line = new JsonObject();
        line.addProperty("op", "add");
        line.add("record", record.toJson());
        append(line);
        // Only the earliest entry is tested for age, because applyRetention stops at the first
        // entry that is within the cap and not expired.
        if (records.size() > settings.maxRecords() || expired(records.firstEntry().getValue())) {
            applyRetention("system:retention");
        }
        return record;
    }

    public synchronized Optional<HistoryRecord> get(long id) {
        return Optional.ofNullable(records.get(id));
    }

    /**
     * Pages are zero-based over matches, newest first; total counts every match, so the scan
     * always runs to the end. Page 2 of size 10 collects matches 20 to 29; the long product keeps
     * page times size from overflowing int.
     */
    public synchronized Page query(HistoryQuery query, int page, int size) {
        if (page < 0 || size < 1 || size > 100) {
            throw new IllegalArgumentException("page >= 0 and size 1-100");
        }
        ArrayList<HistoryRecord> out = new ArrayList<>();
        int total = 0;
        long from = (long) page * size;
        for (HistoryRecord record : records.sequencedValues().reversed()) {
            if (!query.matches(record)) continue;
            if (total >= from && out.size() < size) out.add(record);
            total++;
        }
        // The list is a copy, but its elements are the live records that edit changes in place.
        return new Page(total, page, size, List.copyOf(out));
    }

    public synchronized int size() {
        return records.size();
    }

    /**
     * A null note or tags leaves that field out of the journal line; replay then passes null too,
     * so memory and replay call record.edit with the same arguments.
     */
    public synchronized HistoryRecord edit(long id, String note, List<String> tags, String by) {
        requireOpen();
        HistoryRecord record = records.get(id);
        if (record == null) throw new IllegalArgumentException("no record #" + id);
        String validNote = note == null ? null : HistoryRecord.note(note);
        List<String> validTags = tags == null ? null : HistoryRecord.tags(tags);
        // One timestamp serves both the live edit and the journal line, so replay reproduces it
        // exactly.
        long at = clock.getAsLong();
        record.edit(validNote, validTags, by, at);
        JsonObject line = new JsonObject();
        line.addProperty("op", "edit");
        line.addProperty("id", id);
        if (validNote != null) line.addProperty("note", validNote);
        if (validTags != null) {
            JsonArray array = new JsonArray();
            validTags.forEach(array::add);
            line.add("tags", array);
        }
        line.addProperty("by", by);
        line.addProperty("at", at);
        append(line);
        return record;
    }

    /**
     * Only ids that were present are returned and journaled; a repeated id is removed once, and if
     * nothing was removed no line is written.
     */
    public synchronized List<Long> delete(Collection<Long> ids, String by) {
        requireOpen();
        ArrayList<Long> removed = new ArrayList<>();
        for (long id : ids) {
            if (records.remove(id) != null) removed.add(id);
        }
        journalDelete(removed, by);
        return removed;
    }

    public synchronized List<Long> purge(HistoryQuery query, String by) {
        requireOpen();
        // A query with no filter is rejected here before anything is removed.
        if (query.isEmpty()) {
            throw new IllegalArgumentException("purge needs at least one filter");
        }
        ArrayList<Long> removed = new ArrayList<>();
        records.values().removeIf(record -> {
            if (!query.matches(record)) return false;
            removed.add(record.id);
            return true;
        });
        journalDelete(removed, by);
        return removed;
    }

    /**
     * Walks from the earliest entry and removes while over maxRecords or while the entry is
     * expired. With a cap of 100 and 103 fresh records it removes three, then stops; an expired
     * record behind a fresh one stays.
     */
    private List<Long> applyRetention(String by) {
        ArrayList<Long> removed = new ArrayList<>();
        for (Iterator<HistoryRecord> iterator = records.values().iterator(); iterator.hasNext(); ) {
            HistoryRecord record = iterator.next();
            if (records.size() <= settings.maxRecords() && !expired(record)) break;
            iterator.remove();
            removed.add(record.id);
        }
        // Null only during load, which persists these removals by rewriting.
        if (writer != null) journalDelete(removed, by);
        return removed;
    }

    private boolean expired(HistoryRecord record) {
        // A retentionDays of zero or less disables the age limit; with 30 days, anything older
        // than now minus 2,592,000,000 ms is expired.
        return settings.retentionDays() > 0
                && record.time < clock.getAsLong() - TimeUnit.DAYS.toMillis(settings.retentionDays());
    }

    private void journalDelete(List<Long> ids, String by) {
        if (ids.isEmpty()) return;
        JsonObject line = new JsonObject();
        line.addProperty("op", "delete");
        JsonArray array = new JsonArray();
        ids.forEach(array::add);
        line.add("ids", array);
        line.addProperty("by", by);
        line.addProperty("at", clock.getAsLong());
        append(line);
    }

    /**
     * Decides compaction on the caller's thread under the monitor, so the snapshot already
     * includes this change and the single line is dropped. With 500 records, the 1025th line turns
     * into a 501-line snapshot.
     */
    private void append(JsonObject line) {
        String text = line.toString();
        journalLines++;
        boolean compact = journalLines > Math.max(MIN_COMPACT, records.size() * 2);
        List<String> snapshot = compact ? snapshotLines() : null;
        if (compact) journalLines = snapshot.size();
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
                LOG.error("[CAD-Editor-History] cannot write {}; the record stays in memory only",
                        file, e);
            }
        });
    }

    /**
     * A header carrying nextId, then one add line per record in map order; earlier edits are
     * folded into each record's current JSON.
     */
    private List<String> snapshotLines() {
        ArrayList<String> lines = new ArrayList<>(records.size() + 1);
        JsonObject header = new JsonObject();
        header.addProperty("op", "header");
        header.addProperty("version", 1);
        header.addProperty("nextId", nextId);
        lines.add(header.toString());
        for (HistoryRecord record : records.values()) {
            JsonObject line = new JsonObject();
            line.addProperty("op", "add");
            line.add("record", record.toJson());
            lines.add(line.toString());
        }
        return lines;
    }

    private void rewrite() throws IOException {
        List<String> lines = snapshotLines();
        journalLines = lines.size();
        writeSnapshot(lines);
    }

    /**
     * The old writer is closed first. The snapshot goes to a sibling temp file and is then moved
     * over the journal atomically, so the file is replaced whole rather than overwritten in place.
     * A fresh append writer follows.
     */
    private void writeSnapshot(List<String> lines) throws IOException {
        if (writer != null) writer.close();
        Path temporary = file.resolveSibling(FILE + ".tmp");
        Files.write(temporary, lines, StandardCharsets.UTF_8);
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static List<String> strings(JsonArray array) {
        ArrayList<String> out = new ArrayList<>();
        array.forEach(element -> out.add(element.getAsString()));
        return out;
    }

    private void requireOpen() {
        if (closed) throw new IllegalStateException("history is closed");
    }

    @Override
    public void close() {
        // Only the flag is set under the monitor; waiting outside it lets later add, edit and
        // delete calls fail fast, while get, query and size keep working.
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        io.shutdown();
        try {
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

    /**
     * total is the number of matches across all pages, not the size of records.
     */
    public record Page(int total, int page, int size, List<HistoryRecord> records) {}
}
