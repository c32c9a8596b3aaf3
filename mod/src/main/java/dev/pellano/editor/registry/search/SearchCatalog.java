/*
 * Keeps one slot per index kind, capped at 64 kinds and 768 MiB of estimated index memory, and
 * fills slots from a single-thread executor with a 32-task queue. Each build is tied to the
 * generation string and to an epoch counter captured when it is queued. Because reset changes
 * both, builds in flight or still queued see a different epoch and drop their result. Results and
 * failures go onto the slot rather than into the returned future, and failures are also passed to
 * the listener, which does nothing by default.
 */
package dev.pellano.editor.registry.search;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

/**
 * Builds search indexes one kind at a time on a single background thread and publishes a kind's
 * index only after it is complete.
 */
public final class SearchCatalog implements AutoCloseable {
	public static final long MAX_BYTES = 768L * 1024L * 1024L;
	public static final int MAX_KINDS = 64;

	private final BiConsumer<String, Throwable> failures;

	public SearchCatalog() {
		this((kind, failure) -> {
		});
	}

	public SearchCatalog(BiConsumer<String, Throwable> failures) {
		this.failures = Objects.requireNonNull(failures);
	}

	/**
	 * Listener exceptions are swallowed so a faulty listener cannot turn a recorded failure into
	 * one that escapes the build task.
	 */
	private void report(String kind, Throwable failure) {
		try {
			failures.accept(kind, failure);
		} catch (RuntimeException ignored) {
		}
	}

	public static final class Slot {
		public volatile SearchIndex index;
		public volatile String error;
		public final AtomicInteger progress = new AtomicInteger();
		/**
		 * Holds -1 until a build is queued; counts reports it as is for kinds that were only
		 * reserved.
		 */
		public volatile int total = -1;
		/**
		 * Guarded by the catalog lock; once it is set, later build calls for the same kind return
		 * at once until reset clears the slots.
		 */
		private boolean started;
	}

	private final ExecutorService builder = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
			new ArrayBlockingQueue<>(32), r -> {
				Thread t = new Thread(r, "cadeditor-search-build");
				t.setDaemon(true);
				return t;
			});

	private final Map<String, Slot> slots = new LinkedHashMap<>();
	private final AtomicLong epoch = new AtomicLong();
	private volatile String generation = "0";
	private long bytes;

	public synchronized void reset(String nextGeneration) {
		generation = nextGeneration;
		epoch.incrementAndGet();
		slots.clear();
		bytes = 0L;
		var dropped = new ArrayList<Runnable>();
		((ThreadPoolExecutor) builder).getQueue().drainTo(dropped);
		// Dropped builds see the new epoch and return at once, completing their futures.
		dropped.forEach(Runnable::run);
	}

	public String generation() {
		return generation;
	}

	public synchronized Slot slot(String kind) {
		return slots.get(kind);
	}

	public synchronized Slot reserve(String kind) {
		var slot = slots.get(kind);
		if (slot != null) return slot;
		// An existing kind is returned even at the limit; only a 65th new kind is refused.
		if (slots.size() >= MAX_KINDS) throw new IllegalArgumentException("INDEX_LIMIT");
		slot = new Slot();
		slots.put(kind, slot);
		return slot;
	}

	public CompletableFuture<Void> build(String kind, String nextGeneration, List<SearchIndex.Row> rows, Pinyin pinyin) {
		Slot slot;
		long captured;
		synchronized (this) {
			if (!generation.equals(nextGeneration)) return CompletableFuture.failedFuture(new CancellationException());
			slot = reserve(kind);
			// The kind is already queued, built or failed, so a kind is built at most once per
			// reset.
			if (slot.started || slot.index != null || slot.error != null) return CompletableFuture.completedFuture(null);
			slot.started = true;
			slot.total = rows.size();
			captured = epoch.get();
		}
		try {
			return CompletableFuture.runAsync(() -> {
				try {
					if (epoch.get() != captured) throw new CancellationException();
					var index = SearchIndex.build(rows, pinyin, () -> epoch.get() != captured, slot.progress::set);
					synchronized (this) {
						// Checked again under the lock because reset may have run while the index
						// was being built.
						if (epoch.get() != captured) throw new CancellationException();
						// Example: with 700 MiB already published, a 100 MiB index would reach 800
						// MiB and is refused, leaving INDEX_LIMIT as the slot error.
						if (bytes + index.estimatedBytes() > MAX_BYTES) throw new IllegalArgumentException("INDEX_LIMIT");
						bytes += index.estimatedBytes();
						slot.index = index;
					}
				} catch (CancellationException ignored) {
				} catch (RuntimeException failure) {
					slot.error = failure.getMessage() == null ? "INDEX_FAILED" : failure.getMessage();
					report(kind, failure);
				}
			}, builder);
		} catch (RejectedExecutionException failure) {
			// The worker is busy and its 32-task queue is full.
			slot.error = "BUSY";
			report(kind, failure);
			return CompletableFuture.failedFuture(failure);
		}
	}

	public synchronized void fail(String kind, String code) {
		reserve(kind).error = code;
	}

	public synchronized Map<String, Integer> counts() {
		var out = new LinkedHashMap<String, Integer>();
		slots.forEach((kind, slot) -> out.put(kind,
				slot.index != null ? slot.index.size()
						: slot.error != null ? Math.max(0, slot.total)
								: slot.total));
		return out;
	}

	public synchronized long estimatedBytes() {
		return bytes;
	}

	public static final class Session {
		private final AtomicLong serial = new AtomicLong();
		public long next() { return serial.incrementAndGet(); }
		public void cancel() { serial.incrementAndGet(); }
		public BooleanSupplier cancelled(long value) { return () -> serial.get() != value; }
	}

	@Override
	public void close() {
		reset("closed");
		builder.shutdownNow();
	}
}
