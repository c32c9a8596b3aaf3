package dev.pellano.editor.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import dev.pellano.editor.EditorI18n;

import java.util.function.LongSupplier;

/**
 * Startup stages of one page load, as the page reports them in {@code editor_ready}
 * ({@code {stage}}). Each stage is logged with the time since the load began; the last one names
 * where a failed page stopped.
 */
final class EditorPageTrace {
    /** Longer stage names are cut, so one report cannot fill the log line. */
    private static final int MAX_STAGE = 80;
    private final EditorUiLog log;
    private final LongSupplier clock;
    /** The load starts when the trace is created, on the page-load hook. */
    private final long started;
    private String lastStage;

    EditorPageTrace(EditorUiLog log, LongSupplier nanoClock) {
        this.log = log;
        this.clock = nanoClock;
        this.started = nanoClock.getAsLong();
    }

    /** Takes a report; anything without a string stage is ignored. */
    void accept(JsonElement value) {
        if (value == null || !value.isJsonObject()) return;
        if (!(value.getAsJsonObject().get("stage") instanceof JsonPrimitive stage) || !stage.isString()) return;
        String name = stage.getAsString().strip();
        if (name.isEmpty()) return;
        if (name.length() > MAX_STAGE) name = name.substring(0, MAX_STAGE);
        lastStage = name;
        long millis = (clock.getAsLong() - started) / 1_000_000L;
        log.log(EditorUiLog.Level.INFO, "page stage " + name + " at " + millis + " ms");
    }

    /** The last reported stage, or the same fallback text as a page without a trace. */
    String lastStage() {
        return lastStage != null ? lastStage : EditorI18n.tr("cadeditor.message.editorpagehost.1b3a6854e5");
    }
}
