/*
 * Turns named row sources into RegistryIndex values in two stages: tick() pulls rows from each
 * source's iterator on the calling thread within a per-call row and time budget, then hands the
 * finished row list to the single WORKER thread, which builds the index. Sources are taken one
 * after another in the map's iteration order. Each source's result lands in futures and is copied
 * into ready once done; when opening, iterating or indexing fails, that result is an error index.
 * The caller must keep calling tick() until complete() is true, because finished futures are only
 * collected inside tick(), and index() and indexes() expose only collected results.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pellano.editor.EditorDiagnostics;
import dev.pellano.editor.registry.search.LazyCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public final class RegistryWarmup {
    /**
     * Upper bound in nanoseconds (0.35 ms) on how long one tick() keeps capturing rows; it is
     * checked before each row, so a single slow row can overrun it.
     */
    public static final long CAPTURE_BUDGET_NS = 350_000L;
    /**
     * Upper bound on rows captured in one tick(), applied alongside the time budget.
     */
    public static final int MAX_ROWS_PER_TICK = 1024;

    /**
     * One daemon thread with a queue of 64 tasks; a submission while the thread is busy and the
     * queue is full is rejected with RejectedExecutionException, which async() and tick() both
     * turn into a failed result instead of throwing.
     */
    public static final ExecutorService WORKER = new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(64),
            task -> {
                Thread thread = new Thread(task, "editor-registry-index");
                thread.setDaemon(true);
                return thread;
            });

    private final String generation;
    private final boolean lazyStorage;
    private final Iterator<Map.Entry<String, Supplier<Iterator<JsonObject>>>> sources;
    /**
     * The source being read, its open row iterator (null between sources) and the rows captured
     * from it so far; captured is swapped for a new list at hand-off so the worker owns the old
     * one.
     */
    private Map.Entry<String, Supplier<Iterator<JsonObject>>> source;
    private Iterator<JsonObject> rows;
    private List<JsonObject> captured = new ArrayList<>();
    /**
     * Keyed by source name in the order sources were started, holding either a worker task or an
     * already-completed error index.
     */
    private final Map<String, CompletableFuture<RegistryIndex>> futures = new LinkedHashMap<>();
    private final Map<String, RegistryIndex> ready = new LinkedHashMap<>();
    /**
     * Set once the source iterator is exhausted; completion also waits for every future to be
     * collected.
     */
    private boolean finished;
    private final long started = System.nanoTime();
    private long maxTickNs;
    private long captureNs;
    /**
     * System.nanoTime() at completion; zero means not complete, which complete(), tick() and
     * metrics() all rely on.
     */
    private long completeNs;
    private long maxRowNs;
    private long maxSourceNs;
    private int ticks;

    /**
     * Runs the whole capture, index and page path once on a one-row source under the generation
     * "prime", which the worker and error() keep away from SearchChannel; it spins with
     * Thread.yield() because completion depends on the worker finishing.
     */
    public static void prime() {
        JsonObject row = new JsonObject();
        row.addProperty("id", "cadeditor:prime");
        row.addProperty("name", "prime");
        RegistryWarmup warmup = new RegistryWarmup("prime", Map.of("prime", () -> new ArrayList<>(List.of(row)).iterator()));
        while (!warmup.complete()) {
            warmup.tick();
            Thread.yield();
        }
        JsonParser.parseString(warmup.index("prime").pages().getFirst());
    }

    /**
     * Submits work to WORKER; a full queue yields an already-failed future rather than an
     * exception.
     */
    public static <T> CompletableFuture<T> async(Supplier<T> work) {
        try {
            return CompletableFuture.supplyAsync(work, WORKER);
        } catch (RejectedExecutionException error) {
            return CompletableFuture.failedFuture(error);
        }
    }

    public RegistryWarmup(String generation, Map<String, Supplier<Iterator<JsonObject>>> sources) {
        this(generation, sources, false);
    }

    public RegistryWarmup(String generation, Map<String, Supplier<Iterator<JsonObject>>> sources, boolean lazyStorage) {
        this.generation = generation;
        this.sources = sources.entrySet().iterator();
        this.lazyStorage = lazyStorage;
    }

    public void tick() {
        // Once complete, further ticks do nothing and the metrics stop changing.
        if (completeNs != 0L) {
            return;
        }
        long start = System.nanoTime();
        ticks++;
        int count = 0;
        // Rows are captured on the calling thread within a row and time budget; indexing runs on WORKER.
        while (!finished && count < MAX_ROWS_PER_TICK && System.nanoTime() - start < CAPTURE_BUDGET_NS) {
            // With no source open, opening the next one ends this tick's capture loop, so a
            // supplier and its first rows never run in the same tick; a supplier that throws
            // records an error index and the loop moves straight on to the next source.
            if (rows == null) {
                if (!sources.hasNext()) {
                    finished = true;
                    break;
                }
                source = sources.next();
                long sourceStart = System.nanoTime();
                try {
                    rows = source.getValue().get();
                } catch (RuntimeException error) {
                    futures.put(source.getKey(), CompletableFuture.completedFuture(error(source.getKey(), error)));
                    rows = null;
                    continue;
                } finally {
                    // Tracks the slowest supplier call, including ones that threw.
                    maxSourceNs = Math.max(maxSourceNs, System.nanoTime() - sourceStart);
                }
                break;
            }
            boolean hasNext;
            try {
                hasNext = rows.hasNext();
            } catch (RuntimeException error) {
                // A failing hasNext() or next() drops this source's partial rows and records an
                // error index, and the rest of that source is never read.
                futures.put(source.getKey(), CompletableFuture.completedFuture(error(source.getKey(), error)));
                captured = new ArrayList<>();
                rows = null;
                continue;
            }
            if (hasNext) {
                long rowStart = System.nanoTime();
                count++;
                try {
                    captured.add(rows.next());
                } catch (RuntimeException error) {
                    futures.put(source.getKey(), CompletableFuture.completedFuture(error(source.getKey(), error)));
                    captured = new ArrayList<>();
                    rows = null;
                } finally {
                    maxRowNs = Math.max(maxRowNs, System.nanoTime() - rowStart);
                }
                continue;
            } else {
                List<JsonObject> detached = captured;
                captured = new ArrayList<>();
                String name = source.getKey();
                try {
                    futures.put(name, CompletableFuture.supplyAsync(() -> {
                        try {
                            // In lazy mode no full index is built. Instead each row gets a
                            // lower-cased search_key of display name and id, falling back to the
                            // id when there is no name; for example, name "Stone" with id
                            // "minecraft:stone" gives "stone minecraft:stone". A row without an id
                            // throws and becomes an error index.
                            boolean lazy = lazyStorage && LazyCatalog.lazy(name, detached.size());
                            RegistryIndex index;
                            if (lazy) {
                                for (JsonObject row : detached) {
                                    String id = row.get("id").getAsString();
                                    String display = row.has("name") ? row.get("name").getAsString() : id;
                                    row.addProperty("search_key", (display + " " + id).toLowerCase(Locale.ROOT));
                                }
                                index = RegistryIndex.indexOnly(name, generation, detached.size());
                            } else {
                                index = RegistryIndex.build(name, generation, detached);
                            }
                            // The prime generation is never published to SearchChannel.
                            if (!generation.equals("prime")) {
                                SearchChannel.offer(name, generation, detached);
                            }
                            return index;
                        } catch (RuntimeException failure) {
                            return error(name, failure);
                        }
                    }, WORKER));
                } catch (RejectedExecutionException error) {
                    futures.put(name, CompletableFuture.completedFuture(error(name, error)));
                }
                rows = null;
            }
            break;
        }
        // Collects finished futures in start order; join() does not block because isDone() was
        // checked, and a result stays in ready once copied.
        for (Map.Entry<String, CompletableFuture<RegistryIndex>> entry : futures.entrySet()) {
            if (!ready.containsKey(entry.getKey()) && entry.getValue().isDone()) {
                ready.put(entry.getKey(), entry.getValue().join());
            }
        }
        long elapsed = System.nanoTime() - start;
        // captureNs sums whole tick durations, including this collection pass, and feeds
        // capture_cpu_ms.
        captureNs += elapsed;
        maxTickNs = Math.max(maxTickNs, elapsed);
        // Completion needs both the source iterator exhausted and one ready entry per started
        // source.
        if (finished && ready.size() == futures.size()) {
            completeNs = System.nanoTime();
        }
    }

    public RegistryIndex index(String name) {
        return ready.get(name);
    }

    /**
     * Logs the failure and tells SearchChannel the source failed unless this is the prime run,
     * then returns RegistryIndex.error so the source still gets a result.
     */
    private RegistryIndex error(String name, Throwable error) {
        EditorDiagnostics.failure("registry.warmup", name + " generation=" + generation, error);
        if (!generation.equals("prime")) {
            SearchChannel.failed(name, generation);
        }
        return RegistryIndex.error(name, generation, error);
    }

    public boolean complete() {
        return completeNs != 0L;
    }

    public String generation() {
        return generation;
    }

    public Map<String, RegistryIndex> indexes() {
        return Collections.unmodifiableMap(ready);
    }

    public JsonObject metrics() {
        JsonObject value = new JsonObject();
        value.addProperty("generation", generation);
        value.addProperty("complete", complete());
        value.addProperty("ticks", ticks);
        // Elapsed time runs from construction to completion, or to now while warmup is still
        // running.
        value.addProperty("warmup_ms", ((completeNs == 0L ? System.nanoTime() : completeNs) - started) / 1_000_000D);
        value.addProperty("max_capture_tick_ms", maxTickNs / 1_000_000D);
        value.addProperty("capture_cpu_ms", captureNs / 1_000_000D);
        value.addProperty("max_row_ms", maxRowNs / 1_000_000D);
        value.addProperty("max_source_ms", maxSourceNs / 1_000_000D);
        return value;
    }
}
