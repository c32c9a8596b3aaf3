/*
 * Validates clipboard write requests and rate-limits them to four writes per rolling second of the
 * injected clock. Shape and size checks run on the calling thread. The activity check and the rate
 * limit run later, inside the task handed to mainThread.
 */
package dev.pellano.editor.client;

import com.google.gson.JsonElement;

import java.util.ArrayDeque;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

final class EditorClipboard {
    private final LongSupplier clock;
    /**
     * Timestamps of allowed writes, oldest first.
     */
    private final ArrayDeque<Long> writes = new ArrayDeque<>();

    EditorClipboard(LongSupplier clock) {
        this.clock = clock;
    }

    void accept(JsonElement data, Consumer<Runnable> mainThread,
                BooleanSupplier active,
                Consumer<String> write) {
        if (data == null || !data.isJsonObject()) return;
        JsonElement raw = data.getAsJsonObject().get("text");
        if (raw == null || !raw.isJsonPrimitive() || !raw.getAsJsonPrimitive().isString())
            return;
        String text = raw.getAsString();
        // Text longer than 32767 chars is dropped without a write.
        if (text.length() > 32767) return;
        mainThread.accept(() -> {
            // active is checked first, so a request for an inactive owner does not use up a rate
            // slot.
            if (active.getAsBoolean() && allow()) write.accept(text);
        });
    }

    /**
     * With a nanosecond clock: writes at 0, 0.2, 0.4 and 0.6 s fill the window, so a fifth at 0.9
     * s is refused. At 1.0 s the first entry expires, since the difference is at least 1e9, and
     * the write is allowed.
     */
    private synchronized boolean allow() {
        long now = clock.getAsLong();
        while (!writes.isEmpty()
                && now - writes.getFirst() >= 1_000_000_000L)
            writes.removeFirst();
        if (writes.size() >= 4) return false;
        writes.addLast(now);
        return true;
    }
}
