package dev.pellano.editor.history;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Per-actor write accounting for the two denial-shaped outcomes - rejected
 * and denied. Up to {@code limit} of them per actor per {@code windowMillis}
 * are written individually; later ones in the same window are only counted,
 * and the count is written as one {@code history.suppressed} row when the
 * actor's next window starts or on {@link #flush()}.
 */
final class FloodGuard {
	private final int limit;
	private final long windowMillis;
	private final Consumer<HistoryRecord> sink;
	private final Map<String, Window> windows = new HashMap<>();

	FloodGuard(int limit, long windowMillis, Consumer<HistoryRecord> sink) {
		this.limit = limit;
		this.windowMillis = windowMillis;
		this.sink = sink;
	}

	/** Whether {@code draft} may be written; counts it otherwise. */
	synchronized boolean admit(EditorHistory.Actor actor, HistoryRecord draft, long now) {
		// Other outcomes pass through uncounted.
		if (!draft.outcome.equals("rejected") && !draft.outcome.equals("denied")) {
			return true;
		}
		Window window = windows.get(actor.id());
		// A summary for the closing window is written only here, when the same actor comes back,
		// or on flush.
		if (window == null || now - window.start >= windowMillis) {
			if (window != null && window.suppressed > 0) {
				summary(actor, window);
			}
			// Bound the map by flushing it once it grows too large.
			if (windows.size() > 4096) {
				windows.remove(actor.id());
				flush();
			}
			// The row that opens a window counts as its first write. With a limit of 30, rows 1-30
			// in a window pass and the 31st onward are only counted.
			windows.put(actor.id(), new Window(now, 1, 0, actor.name()));
			return true;
		}
		if (window.written < limit) {
			// Window is immutable, so every change stores a new one.
			windows.put(actor.id(), new Window(window.start, window.written + 1, window.suppressed, window.name));
			return true;
		}
		windows.put(actor.id(), new Window(window.start, window.written, window.suppressed + 1, window.name));
		return false;
	}

	/** Emits the summary rows that are still open, for a clean shutdown. */
	synchronized void flush() {
		windows.forEach((id, window) -> {
			if (window.suppressed > 0) {
				// The summary uses only the id and name, so a bare actor is enough.
				summary(new EditorHistory.Actor(id, window.name, null, false), window);
			}
		});
		windows.clear();
	}

	private void summary(EditorHistory.Actor actor, Window window) {
		JsonObject detail = new JsonObject();
		detail.addProperty("suppressed", window.suppressed);
		detail.addProperty("window_ms", windowMillis);
		detail.addProperty("since", window.start);
		// Summary rows go straight to the sink, not through admit, so they are never suppressed
		// themselves. The sink runs while this object's lock is held.
		sink.accept(HistoryRecord.draft(actor.id(), actor.name(), "history.suppressed", "", "denied", "flood", "", "",
			detail, "", java.util.List.of("flood")));
	}

	private record Window(long start, int written, int suppressed, String name) {
	}
}
