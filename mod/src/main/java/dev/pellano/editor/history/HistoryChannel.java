/*
 * Handles request envelopes whose op is "history": route checks requestId, the action name and the
 * keys that action allows, applies a per-player rate limit, runs the action through EditorHistory
 * and sends the reply to sink. A RuntimeException anywhere after the op check becomes a rejected
 * reply whose code follows the exception type. Refused write actions are also journalled through
 * EditorHistory.recordDenied. RECENT keeps recent request times per player across calls until
 * forget or clear drops them.
 */
package dev.pellano.editor.history;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorPermission;
import dev.pellano.editor.EditorPolicy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

/**
 * The {@code history} operation: validates the request, applies a
 * per-player rate limit and answers with either a {@code history} reply
 * or a {@code rejected} one carrying a code and a reason.
 */
public final class HistoryChannel {
	/**
	 * With WINDOW_NANOS, allows up to 8 history requests per player in any rolling one-second
	 * span, measured with System.nanoTime.
	 */
	private static final int BURST = 8;
	private static final long WINDOW_NANOS = 1_000_000_000L;
	/**
	 * Per-player request timestamps, oldest first.
	 */
	private static final Map<UUID, ArrayDeque<Long>> RECENT = new HashMap<>();
	/**
	 * Extra keys each action accepts beyond op, requestId and action; its key set is also the list
	 * of known actions.
	 */
	private static final Map<String, Set<String>> KEYS = Map.of(
		"capabilities", Set.of(),
		"list", Set.of("filter", "page", "size"),
		"get", Set.of("id"),
		"add", Set.of("note", "target", "tags"),
		"edit", Set.of("id", "note", "tags"),
		"delete", Set.of("ids"),
		"purge", Set.of("filter"));

	private HistoryChannel() {
	}

	public static void forget(UUID player) {
		RECENT.remove(player);
	}

	public static void clear() {
		RECENT.clear();
	}

	/** True if the envelope was a {@code history} operation and was consumed. */
	public static boolean route(ServerPlayer player, JsonObject request, Consumer<JsonObject> sink) {
		// Anything but a primitive op reading "history" is left for other handlers by returning
		// false.
		if (!request.has("op") || !request.get("op").isJsonPrimitive() || !"history".equals(request.get("op").getAsString())) {
			return false;
		}
		// Both start empty so a rejected reply can still echo them when reading them fails.
		String requestId = "";
		String action = "";
		try {
			requestId = string(request, "requestId");
			action = string(request, "action");
			if (requestId.isEmpty() || requestId.length() > 80) {
				throw new IllegalArgumentException("requestId must be 1-80 characters");
			}
			Set<String> allowed = KEYS.get(action);
			if (allowed == null) {
				throw new IllegalArgumentException("unknown history action '" + action + "'");
			}
			// Any key outside the common three and the action's own set fails the request; for
			// example, "page" on a get is refused.
			for (String key : request.keySet()) {
				if (!Set.of("op", "requestId", "action").contains(key) && !allowed.contains(key)) {
					throw new IllegalArgumentException("unexpected key " + key);
				}
			}
			// Runs after validation, so malformed envelopes use no slot, while permission-denied
			// ones do.
			rateLimit(player.getUUID());

			EditorHistory.Actor actor = EditorHistory.Actor.of(player);
			JsonObject reply = reply("history", requestId, action);
			switch (action) {
				case "capabilities" -> {
					JsonObject capabilities = new JsonObject();
					EditorPolicy.current().capabilities(player).forEach(capabilities::addProperty);
					reply.add("capabilities", capabilities);
					// This action needs no store, so it answers even when history is off.
					reply.addProperty("enabled", EditorHistory.enabled());
					reply.addProperty("self", player.getStringUUID());
				}
				case "list" -> {
					// page defaults to 0 within 0-100000 and size to 25 within 1-100; out-of-range
					// or non-numeric values reject the request.
					int page = integer(request, "page", 0, 0, 100_000);
					int size = integer(request, "size", 25, 1, 100);
					HistoryStore.Page result = EditorHistory.list(
						actor, HistoryQuery.fromJson(request.get("filter")), page, size);
					JsonArray records = new JsonArray();
					result.records().forEach(r -> records.add(r.toJson()));
					reply.addProperty("total", result.total());
					reply.addProperty("page", result.page());
					reply.addProperty("size", result.size());
					// Mirrors the choice in EditorHistory.list: HISTORY_VIEW sees all records,
					// otherwise the query was narrowed to the player's own.
					reply.addProperty("scope", actor.can(EditorPermission.HISTORY_VIEW) ? "all" : "own");
					reply.add("records", records);
				}
				case "get" -> {
					long id = id(request.get("id"));
					// An empty result, including another actor's record for an owner-only viewer,
					// becomes not_found.
					HistoryRecord record = EditorHistory.get(actor, id).orElseThrow(
						() -> new Failure("not_found", EditorI18n.tr("cadeditor.message.history.notfound", id)));
					reply.add("record", record.toJson());
				}
				// A missing target or note arrives as an empty string.
				case "add" -> reply.add(
					"record",
					EditorHistory.addNote(
						actor, string(request, "target"), string(request, "note"),
						tags(request.get("tags"))).toJson());
				case "edit" -> {
					// A JSON null note is passed as an empty string and a JSON null tags as an
					// empty list, while fields left out are passed as null.
					if (!request.has("note") && !request.has("tags")) {
						throw new IllegalArgumentException("edit needs note or tags");
					}
					reply.add("record", EditorHistory.edit(
						actor, id(request.get("id")),
						request.has("note") ? string(request, "note") : null,
						request.has("tags") ? tags(request.get("tags")) : null).toJson());
				}
				case "delete" -> {
					ArrayList<Long> ids = new ArrayList<>();
					// Each element must be a positive number; the 1-100 count rule is left to
					// EditorHistory.delete.
					if (!request.has("ids") || !request.get("ids").isJsonArray()) {
						throw new IllegalArgumentException("ids must be an array");
					}
					for (var element : request.getAsJsonArray("ids")) {
						ids.add(id(element));
					}
					reply.add("deleted", longs(EditorHistory.delete(actor, ids)));
				}
				// Only the count of purged records is returned, where delete lists the ids.
				case "purge" -> reply.addProperty(
					"deleted", EditorHistory.purge(actor, HistoryQuery.fromJson(request.get("filter"))).size());
				// KEYS already refused unknown actions, and every one of its keys has a case
				// above.
				default -> throw new IllegalStateException(action);
			}
			sink.accept(reply);
		} catch (RuntimeException e) {
			String code;
			String reason;
			if (e instanceof EditorHistory.HistoryDenied denied) {
				code = "permission_denied";
				reason = EditorI18n.tr("cadeditor.message.permission.denied", denied.node);
				// Only refused write actions are journalled, through the flood guard; denied reads
				// leave no row.
				if (Set.of("add", "edit", "delete", "purge").contains(action)) {
					EditorHistory.recordDenied(EditorHistory.Actor.of(player), "history." + action, target(request), denied.node);
				}
			} else if (e instanceof EditorHistory.HistoryUnavailable) {
				code = "history_unavailable";
				reason = EditorI18n.tr("cadeditor.message.history.unavailable");
			} else if (e instanceof Failure failure) {
				// Failure carries its own code and an already localized message, as for
				// rate_limited or not_found.
				code = failure.code;
				reason = failure.getMessage();
			} else {
				// Any other RuntimeException, such as a validation IllegalArgumentException,
				// becomes invalid_request; String.valueOf copes with a null message.
				code = "invalid_request";
				reason = EditorI18n.tr(
					"cadeditor.message.history.invalid", String.valueOf(e.getMessage()));
			}
			// Echoes whatever requestId and action were read before the failure.
			JsonObject reply = reply("rejected", requestId, action);
			reply.addProperty("code", code);
			reply.addProperty("reason", reason);
			sink.accept(reply);
		}
		return true;
	}

	/**
	 * Builds the target from the raw JSON of id, ids or filter, first match winning; {"id":7}
	 * gives "#7".
	 */
	private static String target(JsonObject request) {
		if (request.has("id")) {
			return "#" + request.get("id");
		}
		if (request.has("ids")) {
			return "ids " + request.get("ids");
		}
		if (request.has("filter")) {
			return "filter " + request.get("filter");
		}
		return "";
	}

	private static void rateLimit(UUID player) {
		long now = System.nanoTime();
		ArrayDeque<Long> recent = RECENT.computeIfAbsent(player, ignored -> new ArrayDeque<>());
		// Drops timestamps over one second old from the front; eight requests between 0 and 0.5 s
		// block a ninth at 0.6 s, and a slot opens once the first is more than a second old.
		while (!recent.isEmpty() && now - recent.peekFirst() > WINDOW_NANOS) {
			recent.removeFirst();
		}
		// A refused attempt adds no timestamp, so retries do not extend the block.
		if (recent.size() >= BURST) {
			throw new Failure("rate_limited", EditorI18n.tr("cadeditor.message.history.ratelimited"));
		}
		recent.addLast(now);
	}

	private static JsonObject reply(String status, String requestId, String action) {
		JsonObject reply = new JsonObject();
		reply.addProperty("status", status);
		reply.addProperty("op", "history");
		reply.addProperty("requestId", requestId);
		reply.addProperty("action", action);
		return reply;
	}

	private static long id(com.google.gson.JsonElement element) {
		// Accepts only JSON numbers of at least 1; a string such as "5" is refused.
		if (element == null
			|| !element.isJsonPrimitive()
			|| !element.getAsJsonPrimitive().isNumber()
			|| element.getAsLong() < 1) {
			throw new IllegalArgumentException("id must be a positive number");
		}
		return element.getAsLong();
	}

	private static List<String> tags(com.google.gson.JsonElement element) {
		// Absent or JSON-null tags become an empty list; otherwise the result is what
		// HistoryRecord.tags returns for the collected strings.
		if (element == null || element.isJsonNull()) {
			return java.util.List.of();
		}
		if (!element.isJsonArray()) {
			throw new IllegalArgumentException("tags must be an array");
		}
		ArrayList<String> out = new ArrayList<>();
		for (var tag : element.getAsJsonArray()) {
			if (!tag.isJsonPrimitive() || !tag.getAsJsonPrimitive().isString()) {
				throw new IllegalArgumentException("tags must be strings");
			}
			out.add(tag.getAsString());
		}
		return HistoryRecord.tags(out);
	}

	private static int integer(JsonObject request, String key, int fallback, int min, int max) {
		com.google.gson.JsonElement value = request.get(key);
		if (value == null) {
			return fallback;
		}
		if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber() || value.getAsInt() < min || value.getAsInt() > max) {
			throw new IllegalArgumentException(key + " must be " + min + "-" + max);
		}
		return value.getAsInt();
	}

	private static String string(JsonObject json, String key) {
		com.google.gson.JsonElement value = json.get(key);
		// Absent or JSON-null values read as an empty string; numbers and other non-strings are
		// refused.
		if (value == null || value.isJsonNull()) {
			return "";
		}
		if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
			throw new IllegalArgumentException(key + " must be a string");
		}
		return value.getAsString();
	}

	private static JsonArray longs(java.util.List<Long> values) {
		JsonArray array = new JsonArray();
		values.forEach(array::add);
		return array;
	}

	/**
	 * Carries a reply code alongside the localized message.
	 */
	private static final class Failure extends RuntimeException {
		final String code;

		Failure(String code, String message) {
			super(message);
			this.code = code;
		}
	}
}
