/*
 * Sends editor failures and warnings to one logger and suppresses repeats. report unwraps async
 * wrappers to the real cause. It then builds a key from the cleaned stage, the cleaned context and
 * the cause's class name. It checks and updates the last-logged time for that key in a map shared
 * by all threads and guarded by its own lock. The map holds at most 128 keys and evicts the
 * earliest inserted key. Cleaning truncates text to 240 code points.
 */
package dev.pellano.editor;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rate-limited logging of editor failures. The same stage, context and error
 * type is logged at most once per 30 seconds; cancellations and interrupts are
 * ignored.
 */
public final class EditorDiagnostics {
  private static final Logger LOG = LoggerFactory.getLogger("CAD-Editor");
  /**
   * Thirty seconds in nanoseconds, compared against differences of System.nanoTime.
   */
  private static final long WINDOW_NANOS = 30L * 1_000_000_000L;
  private static final int MAX_KEYS = 128;
  /**
   * Insertion-ordered, so the first key from the iterator is the oldest insertion still present;
   * putting an existing key again does not move it.
   */
  private static final Map<String, Long> LAST = new LinkedHashMap<>();

  private EditorDiagnostics() {}

  public static void failure(String stage, String context, Throwable error) {
    report(false, stage, context, error);
  }

  public static void warning(String stage, String context, Throwable error) {
    report(true, stage, context, error);
  }

  private static void report(boolean warning, String stage, String context, Throwable error) {
    if (error == null) return;
    Throwable cause = error;
    // Unwraps nested wrappers, for example CompletionException around ExecutionException around
    // IOException yields the IOException. It stops at a wrapper whose cause is null.
    while ((cause instanceof CompletionException || cause instanceof ExecutionException)
        && cause.getCause() != null) cause = cause.getCause();
    if (cause instanceof CancellationException || cause instanceof InterruptedException) return;
    String cleanStage = clean(stage);
    String cleanContext = clean(context);
    // Keyed by class name rather than message, so different messages of the same exception type
    // share one window.
    String key = cleanStage + ":" + cleanContext + ":" + cause.getClass().getName();
    synchronized (LAST) {
      long now = System.nanoTime();
      Long previous = LAST.get(key);
      // A suppressed repeat does not refresh the timestamp, so the window counts from the last
      // logged occurrence.
      if (previous != null && now - previous < WINDOW_NANOS) return;
      // Eviction only happens when a new key must be added; an existing key whose window has
      // expired is simply overwritten.
      if (LAST.size() >= MAX_KEYS && previous == null) {
        Iterator<String> iterator = LAST.keySet().iterator();
        String oldest = iterator.next();
        LAST.remove(oldest);
      }
      LAST.put(key, now);
    }
    // Logging happens outside the lock, so slow appenders do not block other reporters.
    if (warning) {
      LOG.warn("[CAD-Editor] stage={} context={} (same failure limited to once per 30s)", cleanStage, cleanContext, cause);
    } else {
      LOG.error("[CAD-Editor] stage={} context={} (same failure limited to once per 30s)", cleanStage, cleanContext, cause);
    }
  }

  private static String clean(String text) {
    if (text == null) return "";
    var out = new StringBuilder();
    text.codePoints().limit(240).forEach(point -> {
      int type = Character.getType(point);
      // Control, format and separator characters become spaces so the
      // text cannot break or forge log lines.
      if (Character.isISOControl(point) || type == Character.FORMAT
          || type == Character.LINE_SEPARATOR || type == Character.PARAGRAPH_SEPARATOR)
        out.append(' ');
      else out.appendCodePoint(point);
    });
    return out.toString();
  }
}
