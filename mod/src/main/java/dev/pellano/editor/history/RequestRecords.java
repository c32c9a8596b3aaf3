/*
 * Turns one editor request and its reply into a draft history record, or null when the exchange is
 * not to be logged. The action name comes from the request op and slot kind, and the outcome comes
 * from the reply status. The target text comes from the supplied context or else from slot and
 * reply fields. Missing or non-primitive JSON fields read as empty strings through string, so
 * every branch tolerates absent parts.
 */
package dev.pellano.editor.history;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import org.jspecify.annotations.Nullable;

final class RequestRecords {
	private RequestRecords() {
	}

	static @Nullable HistoryRecord draft(
			EditorHistory.Actor actor,
			@Nullable JsonObject request,
			@Nullable JsonObject reply,
			HistoryContext context,
			int payloadChars,
			boolean forged,
			HistorySettings settings
	) {
		// Without a request, op, kind and the other request fields read as empty, which leads to
		// request.invalid below. History, close and hello ops are never recorded.
		if (request == null && reply == null) return null;
		String op = string(request, "op");
		if (op.equals("history") || op.equals("close") || op.equals("hello")) return null;

		JsonObject slot = object(request, "slot");
		String kind = string(slot, "kind");
		String status = string(reply, "status");
		String code = string(reply, "code");

		String action;
		boolean read;
		// Branch order matters because op-specific actions win over slot kinds. A block slot with
		// op open gives world.open, or world.riding when the request has a riding field, and an
		// offline-player entity slot gives player.offline.open.
		if (request == null) {
			action = "request.invalid";
			read = false;
		} else if (op.equals("vault_give")) {
			action = "vault.give";
			read = false;
		} else if (op.equals("player_extended")) {
			String sub = string(request, "action");
			action = "player." + (sub.isEmpty() ? "request" : sub);
			read = !sub.equals("apply");
		} else if (kind.equals("block") || kind.equals("entity")) {
			boolean offline = kind.equals("entity") && "offline".equals(string(slot, "player"));
			action = offline ? "player.offline." + op
					: request.has("riding") ? "world.riding" : "world." + op;
			read = op.equals("open");
		} else if (kind.equals("inventory") || kind.equals("menu")) {
			action = "item." + op;
			read = op.equals("open");
		} else {
			action = "request." + (op.isEmpty() ? "unknown" : op);
			read = false;
		}

		// An unknown status counts as ok when a reply exists and as rejected when it is missing,
		// and a forged request is always denied.
		String outcome = switch (status) {
			case "saved", "opened", "exported" -> "ok";
			case "commit" -> "pending";
			case "rejected" -> EditorHistory.DENIAL_CODES.contains(code) ? "denied" : "rejected";
			default -> reply == null ? "rejected" : "ok";
		};
		if (forged) outcome = "denied";
		// Successful reads are kept only when the settings allow them, with item opens governed by
		// their own switch. Denied or rejected reads are always kept.
		if (read && outcome.equals("ok") && !forged) {
			if (action.equals("item.open") ? !settings.recordItemOpens() : !settings.recordReads()) return null;
		}

		String target = !context.target.isEmpty() ? context.target : target(request, slot, kind, reply);
		JsonObject detail = context.detail.deepCopy();
		detail.addProperty("payload_chars", payloadChars);
		if (op.equals("player_extended") && request != null && request.has("view")) {
			detail.addProperty("view", string(request, "view"));
		}
		if (outcome.equals("rejected") || outcome.equals("denied")) {
			String reason = string(reply, "reason");
			if (!reason.isEmpty()) detail.addProperty("reason", reason);
		}
		String requestId = string(request, "requestId");
		// The code field holds commit for pending commits, is empty for success, and otherwise
		// holds the reply's code.
		return HistoryRecord.draft(
				actor.id(),
				actor.name(),
				action,
				target,
				outcome,
				status.equals("commit") ? "commit" : outcome.equals("ok") ? "" : code,
				context.node,
				requestId,
				detail,
				"",
				forged ? List.of("forged") : List.of()
		);
	}

	/**
	 * Builds a readable target such as block minecraft:overworld 1 64 -3 minecraft:chest,
	 * appending the item or world type from the reply when present.
	 */
	private static String target(
			@Nullable JsonObject request,
			@Nullable JsonObject slot,
			String kind,
			@Nullable JsonObject reply
	) {
		if (request == null) return "";
		return switch (kind) {
			case "inventory" -> "inventory[" + string(slot, "index") + "]" + itemId(reply);
			case "menu" -> "menu#" + string(slot, "menuId") + "[" + string(slot, "index") + "]" + itemId(reply);
			case "block" -> "block " + string(slot, "dim") + " " + string(slot, "x") + " "
					+ string(slot, "y") + " " + string(slot, "z") + worldType(reply, "block");
			case "entity" -> {
				String uuid = string(slot, "uuid");
				yield ("offline".equals(string(slot, "player")) ? "player " : "entity ")
						+ (uuid.isEmpty() ? string(slot, "id") : uuid)
						+ worldType(reply, "type");
			}
			default -> {
				if ("player_extended".equals(string(request, "op"))) {
					JsonObject target = object(request, "target");
					String uuid = string(target, "uuid");
					yield "player " + (uuid.isEmpty() ? "self" : uuid)
							+ ("true".equals(string(target, "offline")) ? " (offline)" : "");
				}
				if ("vault_give".equals(string(request, "op"))) {
					// The request itself is passed only when it holds a stack object, so the id is
					// read from the request's item or stack. Otherwise nothing is appended.
					yield "inventory" + itemId(object(request, "stack") == null ? null : request);
				}
				yield "";
			}
		};
	}

	private static String itemId(@Nullable JsonObject reply) {
		JsonObject item = object(reply, "item");
		if (item == null) item = object(reply, "stack");
		String id = string(item, "id");
		return id.isEmpty() ? "" : " " + id;
	}

	private static String worldType(@Nullable JsonObject reply, String key) {
		JsonObject world = object(reply, "world");
		String value = string(world, key);
		// Falls back to the generic type field when the requested key is missing.
		if (value.isEmpty()) value = string(world, "type");
		return value.isEmpty() ? "" : " " + value;
	}

	/**
	 * Numbers and booleans come back as their text, for example 5 as "5" and true as "true", which
	 * lets callers compare against "true".
	 */
	static String string(@Nullable JsonObject json, String key) {
		if (json == null) return "";
		JsonElement value = json.get(key);
		return value == null || value.isJsonNull() || !value.isJsonPrimitive() ? "" : value.getAsString();
	}

	static @Nullable JsonObject object(@Nullable JsonObject json, String key) {
		if (json == null) return null;
		JsonElement value = json.get(key);
		return value == null || !value.isJsonObject() ? null : value.getAsJsonObject();
	}
}
