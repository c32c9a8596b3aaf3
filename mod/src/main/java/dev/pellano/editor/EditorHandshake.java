/*
 * Answers the editor's hello request. The reply carries the protocol number, mod version, platform
 * name, the player's capabilities under the current policy, and whether history is enabled. The
 * hello is then written to the event log. Each player is admitted at most BURST times per window,
 * tracked in the shared RECENT map. forget drops one player's entry and clear drops all of them.
 */
package dev.pellano.editor;

import com.google.gson.JsonObject;

import dev.pellano.editor.history.EditorHistory;
import dev.pellano.editor.platform.Platform;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

/** Version and capability negotiation. */
public final class EditorHandshake {
  public static final int PROTOCOL = 1;
  private static final long WINDOW_NANOS = 10_000_000_000L;
  private static final int BURST = 4;
  /**
   * For each player, the nanoTime values of the last BURST admitted hellos; 0 marks an unused
   * slot.
   */
  private static final Map<UUID, long[]> RECENT = new HashMap<>();

  private EditorHandshake() {}

  public static void forget(UUID player) { RECENT.remove(player); }
  /** Resets the per-player admission state. */
  public static void clear() { RECENT.clear(); }

  /**
   * Answers a protocol hello request. Returns true when the request was a hello,
   * even if it was dropped for a missing or overlong request id or because the
   * player exceeded the hello rate limit.
   */
  public static boolean route(ServerPlayer player, JsonObject request, Consumer<JsonObject> sink) {
    if (!request.has("op") || !request.get("op").isJsonPrimitive()
        || !"hello".equals(request.get("op").getAsString())) return false;
    String requestId = request.has("requestId") && request.get("requestId").isJsonPrimitive()
        ? request.get("requestId").getAsString() : "";
    // Bad ids are rejected before admit, so they use no rate-limit slot; returning true still
    // marks the message as handled.
    if (requestId.isEmpty() || requestId.length() > 80) return true;
    if (!admit(player.getUUID(), System.nanoTime())) return true;
    JsonObject reply = new JsonObject();
    reply.addProperty("status", "hello");
    reply.addProperty("op", "hello");
    reply.addProperty("requestId", requestId);
    reply.addProperty("protocol", PROTOCOL);
    reply.addProperty("version", version());
    // The platform name is derived from the implementation class name; for example, a class named
    // FooPlatform gives "foo".
    reply.addProperty("platform", Platform.get().getClass().getSimpleName()
        .replace("Platform", "").toLowerCase(Locale.ROOT));
    JsonObject capabilities = new JsonObject();
    EditorPolicy.current().capabilities(player)
        .forEach(capabilities::addProperty);
    reply.add("capabilities", capabilities);
    reply.addProperty("history", EditorHistory.enabled());
    // The client's protocol is logged as raw JSON text, which appears as "null" when the field is
    // absent.
    sink.accept(reply); EditorWriteLog.event("server.hello", requestId, "player=" + player.getUUID()
        + " client_protocol=" + request.get("protocol"));
    return true;
  }

  /**
   * Finds the slot with the smallest time and admits if it is unused or at least 10 s old,
   * overwriting it; rejected calls record nothing. Example: hellos at 1, 2, 3 and 4 s fill all
   * slots. At 5 s the oldest is 1 s and 4 s < 10 s, so it is rejected. At 11 s the gap is exactly
   * 10 s, so it is admitted and replaces the 1 s slot.
   */
  static boolean admit(UUID player, long now) {
    long[] times = RECENT.computeIfAbsent(player, ignored -> new long[BURST]);
    int oldest = 0;
    for (int i = 1; i < times.length; i++) if (times[i] < times[oldest]) oldest = i;
    if (times[oldest] == 0L || now - times[oldest] >= WINDOW_NANOS) { times[oldest] = now; return true; }
    return false;
  }

  private static String version() {
    // Any runtime failure while reading the version gives "unknown" so the hello is still sent.
    try { return Platform.get().modVersion("cadeditor"); } catch (RuntimeException ignored) { return "unknown"; }
  }
}
