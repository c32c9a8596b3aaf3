/*
 * A live-world edit rejection that carries a machine-readable code plus an optional stale reason
 * and retry delay. annotate copies these extras, along with any WorldMerge conflict details, into
 * an error reply that already holds a string code.
 */
package dev.pellano.editor.world;

import com.google.gson.JsonObject;

/** Structured live-world rejection. */
public final class WorldEditError extends IllegalArgumentException {
    public final String code;
    public final String stale;
    /**
     * Milliseconds to wait before retrying, or null when no delay applies.
     */
    public final Integer retryAfterMs;

    public WorldEditError(String code, String reason, String stale, Integer retryAfterMs) {
        super(reason);
        this.code = code;
        this.stale = stale;
        this.retryAfterMs = retryAfterMs;
    }

    public static void annotate(JsonObject reply, RuntimeException error) {
        if (error instanceof WorldEditError e) {
            if (e.stale != null) {
                reply.addProperty("stale", e.stale);
            }
            if (e.retryAfterMs != null) {
                reply.addProperty("retryAfterMs", e.retryAfterMs);
            }
        }
        if (error instanceof WorldMerge.Conflict conflict) {
            reply.add("conflicts", conflict.json());
            if (conflict.stale != null) {
                reply.addProperty("stale", conflict.stale);
            }
        }
        // Reads the reply's existing code. A target_changed reply that has neither conflicts nor a
        // more specific stale reason, and every session_lost reply, get stale set to session.
        String code = reply.get("code").getAsString();
        if ((code.equals("target_changed") && !reply.has("conflicts") && !reply.has("stale"))
                || code.equals("session_lost")) {
            reply.addProperty("stale", "session");
        }
    }
}
