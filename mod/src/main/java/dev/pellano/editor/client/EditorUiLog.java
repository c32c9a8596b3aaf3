package dev.pellano.editor.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.pellano.editor.EditorI18n;

import java.util.ArrayDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.LongSupplier;

import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bounded bridge for diagnostics emitted by the browser console.
 *
 * <p>Incoming and outgoing records are each limited to 20 per second, the queue holds at most
 * 128 entries, messages are truncated and sanitized, and dropped records are reported in a
 * periodic summary.</p>
 */
final class EditorUiLog implements AutoCloseable {
    /**
     * One second in nanoseconds, matching the clock's units.
     */
    private static final long SECOND = 1_000_000_000L;
    private static final int CAPACITY = 128;
    private static final int INCOMING_BATCH = 20;
    private static final int OUTGOING_BATCH = 20;

    enum Level { DEBUG, INFO, WARN, ERROR }

    private record Entry(Level level, String message) { }

    private final ArrayDeque<Entry> pending = new ArrayDeque<>();
    /**
     * Timestamps of accepted records within the last second. Together with emitted, these form the
     * two sliding rate windows.
     */
    private final ArrayDeque<Long> received = new ArrayDeque<>();
    private final ArrayDeque<Long> emitted = new ArrayDeque<>();
    private final LongSupplier clock;
    private final BiConsumer<Level, String> sink;
    private final boolean asynchronous;
    private ScheduledExecutorService worker;
    private long dropped;
    /**
     * Starts at construction, so the first drop summary comes no earlier than five seconds after
     * creation.
     */
    private long lastSummary;
    private boolean closed;

    /**
     * Without a worker nothing drains on its own, and the caller must invoke drain().
     */
    EditorUiLog(LongSupplier clock, BiConsumer<Level, String> sink) {
        this(clock, sink, false);
    }

    /**
     * @param clock a monotonic nanosecond source
     * @param sink the local logger that receives drained records
     * @param asynchronous whether a background worker drains the queue
     */
    private EditorUiLog(LongSupplier clock, BiConsumer<Level, String> sink, boolean asynchronous) {
        this.clock = clock;
        this.sink = sink;
        this.asynchronous = asynchronous;
        this.lastSummary = clock.getAsLong();
    }

    /** Creates the game-client log, drained by a dedicated daemon thread. */
    static EditorUiLog live() {
        return new EditorUiLog(System::nanoTime, EditorUiLog::write, true);
    }

    /** Accepts only the wire's whitelisted severity and message fields and logs one sanitized record. */
    void accept(JsonElement payload) {
        if (payload == null || !payload.isJsonObject()) return;
        JsonObject value = payload.getAsJsonObject();
        JsonElement severity = value.get("level");
        JsonElement text = value.get("msg");
        if (severity == null || !severity.isJsonPrimitive() || !severity.getAsJsonPrimitive().isString()
                || text == null || !text.isJsonPrimitive() || !text.getAsJsonPrimitive().isString()) {
            return;
        }
        String name = severity.getAsString();
        // Every accepted name is at most five characters, so longer strings are rejected before
        // matching.
        if (name.length() > 5) return;
        // Matching is case-sensitive, so "WARN" is ignored.
        Level parsed = switch (name) {
            case "debug" -> Level.DEBUG;
            case "info" -> Level.INFO;
            case "warn" -> Level.WARN;
            case "error" -> Level.ERROR;
            default -> null;
        };
        if (parsed != null) log(parsed, text.getAsString());
    }

    void log(Level severity, String rawMessage) {
        synchronized (this) {
            if (closed) return;
            long now = clock.getAsLong();
            expire(received, now);
            // Dropped records do not enter the window. Example: with 20 accepted in the last
            // second, or 128 queued, the record only increments dropped.
            if (received.size() >= INCOMING_BATCH || pending.size() >= CAPACITY) {
                // The counter saturates instead of wrapping negative.
                if (dropped < Long.MAX_VALUE) dropped++;
            } else {
                received.addLast(now);
                pending.addLast(new Entry(severity, sanitize(rawMessage)));
            }
            // The worker is started lazily on the first record and drains every 250 ms.
            if (asynchronous && worker == null) {
                worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "CAD-Editor-Recast-log");
                    thread.setDaemon(true);
                    return thread;
                });
                worker.scheduleWithFixedDelay(this::drain, 0, 250, TimeUnit.MILLISECONDS);
            }
        }
    }

    /** Emits at most 20 records per call, and no more than 20 per second overall. */
    void drain() {
        // Only poll() holds the lock, so a slow sink never blocks log().
        for (int i = 0; i < OUTGOING_BATCH; i++) {
            Entry next = poll();
            if (next == null) return;
            try {
                sink.accept(next.level, next.message);
            } catch (RuntimeException ignored) {
                // A damaged logger cannot affect gameplay or prevent other bounded work.
            }
        }
    }

    private synchronized Entry poll() {
        long now = clock.getAsLong();
        expire(emitted, now);
        // Once 20 records left in the last second, this returns null and the current drain ends
        // early.
        if (emitted.size() >= OUTGOING_BATCH) return null;
        Entry next;
        // A due summary takes precedence over queued entries and uses one outgoing slot. Example:
        // 30 drops reports 30, then the counter resets.
        if (dropped > 0 && now - lastSummary >= 5 * SECOND) {
            next = new Entry(Level.WARN, EditorI18n.tr("cadeditor.message.editoruilog.b424a85f3a", dropped));
            dropped = 0;
            lastSummary = now;
        } else {
            next = pending.pollFirst();
        }
        if (next != null) emitted.addLast(now);
        return next;
    }

    private static void expire(ArrayDeque<Long> window, long now) {
        while (!window.isEmpty() && now - window.getFirst() >= SECOND) window.removeFirst();
    }

    private static String sanitize(String raw) {
        // Caps at 1500 chars. If a surrogate pair straddles the cut at 1499/1500, only 1499 are
        // kept.
        int end = Math.min(raw.length(), 1500);
        if (end < raw.length() && Character.isHighSurrogate(raw.charAt(end - 1))
                && Character.isLowSurrogate(raw.charAt(end))) {
            end--;
        }
        StringBuilder out = new StringBuilder(end);
        for (int i = 0; i < end; i++) {
            char ch = raw.charAt(i);
            int type = Character.getType(ch);
            // Complete astral code points are kept unless they are format characters;
            // a lone surrogate is never emitted as text.
            if (Character.isHighSurrogate(ch) && i + 1 < end && Character.isLowSurrogate(raw.charAt(i + 1))) {
                int codePoint = Character.toCodePoint(ch, raw.charAt(i + 1));
                if (Character.getType(codePoint) == Character.FORMAT) {
                    out.append(' ');
                    i++;
                } else {
                    out.append(ch).append(raw.charAt(++i));
                }
            } else if (Character.isSurrogate(ch) || Character.isISOControl(ch)
                    || type == Character.FORMAT || type == Character.LINE_SEPARATOR
                    || type == Character.PARAGRAPH_SEPARATOR) {
                // Controls, including newlines, and line or paragraph separators become spaces, so
                // a record cannot start another log line.
                out.append(' ');
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }

    /** Defers logger configuration until the first record is written. */
    private static final class LogHolder {
        /**
         * Initialized on first access through the JVM's class-initialization guarantee.
         */
        static final Logger LOGGER = logger();

        private static Logger logger() {
            // Raises this logger to DEBUG so debug records from the page are not filtered out.
            Configurator.setLevel(
                    "CAD-Editor-Recast", org.apache.logging.log4j.Level.DEBUG);
            return LoggerFactory.getLogger("CAD-Editor-Recast");
        }
    }

    private static void write(Level level, String message) {
        Logger logger = LogHolder.LOGGER;
        switch (level) {
            case DEBUG -> logger.debug("[CAD-Editor-Recast] {}", message);
            case INFO -> logger.info("[CAD-Editor-Recast] {}", message);
            case WARN -> logger.warn("[CAD-Editor-Recast] {}", message);
            case ERROR -> logger.error("[CAD-Editor-Recast] {}", message);
        }
    }

    @Override
    public synchronized void close() {
        // Idempotent. After closing, log() discards records without counting them as dropped.
        if (closed) return;
        closed = true;
        if (worker != null) {
            // Emit one final bounded batch, then stop the worker.
            worker.execute(this::drain);
            worker.shutdown();
        }
    }
}
