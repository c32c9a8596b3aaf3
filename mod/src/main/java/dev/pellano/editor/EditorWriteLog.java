package dev.pellano.editor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Small server-log trail for live item edits. */
public final class EditorWriteLog {
	private static final Logger LOG = LoggerFactory.getLogger("CAD-Editor-Write");
	/**
	 * Starts from the system property; EditorPolicy.install overrides it.
	 */
	private static volatile boolean verbose = Boolean.getBoolean("cadeditor.debug");

	private EditorWriteLog() {}

	public static void verbose(boolean enabled) { verbose = enabled; }
	public static boolean verbose() { return verbose; }

	/** Stages starting with {@code server.} are logged only in verbose mode; others always are. */
	public static void event(String stage, String request, String context) {
		// Non-server stages are logged even when verbose is off.
		if (!stage.startsWith("server.") || verbose)
			LOG.info("[CAD-Editor-Write] stage={} request={} {}", clean(stage, 80), clean(request, 80), clean(context, 1_000));
	}

	/** Logs a rejection without a stack trace. */
	public static void warning(String stage, String request, String context) {
		LOG.warn("[CAD-Editor-Write] stage={} request={} {}", clean(stage, 80), clean(request, 80), clean(context, 1_000));
	}

	public static void failure(String stage, String request, String context, RuntimeException error) {
		// Validation and permission failures are logged as warnings; other errors get full stack traces.
		if (error instanceof IllegalArgumentException)
			warning(stage, request, context + " reason=" + error.getMessage());
		else
			LOG.error("[CAD-Editor-Write] stage={} request={} {}", clean(stage, 80), clean(request, 80), clean(context, 1_000), error);
	}

	static String clean(String text, int limit) {
		// null is logged as "-".
		if (text == null) return "-";
		StringBuilder out = new StringBuilder();
		// The limit counts code points, not chars. Control, format, separator and unpaired
		// surrogate code points become spaces, so one logged value cannot break or spoof log
		// lines.
		text.codePoints().limit(limit).forEach(c -> {
			int type = Character.getType(c);
			if (Character.isISOControl(c) || type == Character.FORMAT
					|| type == Character.LINE_SEPARATOR || type == Character.PARAGRAPH_SEPARATOR
					|| type == Character.SURROGATE) out.append(' ');
			else out.appendCodePoint(c);
		});
		return out.toString();
	}
}
