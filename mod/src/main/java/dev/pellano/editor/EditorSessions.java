/*
 * Keeps one editing session per player UUID, each tied to a slot identity and holding the last
 * confirmed item as its baseline, plus an optional prepared value with its request id. Clients
 * prove which item they saw by sending a SHA-256 fingerprint of its codec encoding. `apply` and
 * `confirm` check that fingerprint through `requireBaseline`, open a new session on a verified
 * baseline when needed, and reject mismatches through `fail` with codes such as session_lost,
 * item_changed or slot_invalid. Sessions live in a plain `HashMap`, and their timestamps come from
 * an injectable nanosecond clock.
 */
package dev.pellano.editor;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/** Per-player slot sessions with exact edit baselines. */
public final class EditorSessions {
	/**
	 * Because this extends IllegalArgumentException, EditorWriteLog.failure logs it as a warning
	 * without a stack trace; code carries a short machine-readable reason.
	 */
	public static final class Failure extends IllegalArgumentException {
		public final String code;

		public Failure(String code, String reason) {
			super(reason);
			this.code = code;
		}
	}

	/**
	 * Always throws, so statements after a call never run, such as the return in SlotKey.read.
	 */
	public static void fail(String code, String reason) {
		throw new Failure(code, reason);
	}

	/**
	 * The slot JSON and the original stack are copied on construction, so later changes to the
	 * caller's objects do not alter the session.
	 */
	static final class State {
		final JsonObject slot;
		/** Last confirmed server value for this slot. */
		ItemStack original;
		/** A submitted value awaiting confirmation. */
		ItemStack prepared;
		/**
		 * Pairs with prepared: confirm commits the prepared value only when the incoming request
		 * id equals this one.
		 */
		String preparedRequest;
		/**
		 * Clock reading in nanoseconds, refreshed by open, apply and confirm.
		 */
		long activeAt;

		State(JsonObject slot, ItemStack original) {
			this.slot = slot.deepCopy();
			this.original = original.copy();
		}
	}

	private final Map<UUID, State> sessions = new HashMap<>();
	private final LongSupplier clock;

	public EditorSessions() {
		this(System::nanoTime);
	}

	/**
	 * Accepts any nanosecond source; the public constructor uses System.nanoTime.
	 */
	EditorSessions(LongSupplier nanosecondClock) {
		clock = nanosecondClock;
	}

	State open(UUID player, JsonObject slot, ItemStack original) {
		State state = new State(slot, original);
		state.activeAt = clock.getAsLong();
		// put replaces any earlier session, so a player has at most one at a time.
		sessions.put(player, state);
		return state;
	}

	State get(UUID player) {
		return sessions.get(player);
	}

	void remove(UUID player) {
		sessions.remove(player);
	}

	void clear() {
		sessions.clear();
	}

	/** Close a session only when the exact slot and current session token are provided. */
	void close(UUID player, JsonObject slot) {
		State state = sessions.get(player);
		// Both the slot and the token must match; Objects.equals also treats two absent tokens as
		// equal. A close that carries the token of an older session leaves the newer session in
		// place.
		if (state != null && sameSlot(state.slot, slot) && Objects.equals(state.slot.get("token"), slot.get("token"))) {
			sessions.remove(player);
		}
	}

	/**
	 * Checks a mutation against the session baseline. Without {@code baseline} an existing session for the
	 * same slot is required; with one, the current item must match it.
	 */
	State apply(UUID player, JsonObject slot, String baseline, ItemStack current, RegistryAccess access) {
		State state = sessions.get(player);
		// Without a baseline the request must continue an existing session on the same slot.
		if (baseline == null) {
			if (state == null || !sameSlot(state.slot, slot)) fail("session_lost", EditorI18n.tr("cadeditor.message.editorsessions.a9395e91b4"));
		} else {
			requireBaseline(baseline, current, access, slot);
			// The fingerprint has already been verified, so a missing, different-slot or stale
			// session is replaced by one whose original is the current item.
			if (state == null || !sameSlot(state.slot, slot) || !ItemStack.matches(state.original, current)) {
				// Adopt the verified current value as the new session baseline.
				state = open(player, slot, current);
			}
		}
		// With an existing session, the current item must still equal the session's original;
		// after a reopen this passes, because original was copied from current.
		if (!ItemStack.matches(current, state.original)) changed(slot);
		state.activeAt = clock.getAsLong();
		return state;
	}

	/** Commit a prepared value, or reopen the session against the submitted commit baseline. */
	State confirm(UUID player, JsonObject slot, String requestId, String commitBaseline,
			ItemStack current, RegistryAccess access) {
		State state = sessions.get(player);
		// The fallback path runs when there is no session, a different slot, nothing prepared, or
		// another request id; requestId must not be null, since equals is called on it.
		if (state == null || !sameSlot(state.slot, slot) || state.prepared == null || !requestId.equals(state.preparedRequest)) {
			// No matching prepared value: verify the current item against the commit baseline.
			requireBaseline(commitBaseline, current, access, slot);
			state = open(player, slot, current);
		} else {
			// The live item must equal the prepared value; on success it becomes the new baseline
			// and the prepared value is cleared.
			if (!ItemStack.matches(current, state.prepared)) changed(slot);
			state.original = current.copy();
			state.prepared = null;
		}
		state.activeAt = clock.getAsLong();
		return state;
	}

	public static boolean sameSlot(JsonObject left, JsonObject right) {
		// An invalid slot on either side fails with slot_invalid rather than returning false.
		SlotKey leftKey = SlotKey.read(left), rightKey = SlotKey.read(right);
		return leftKey.equals(rightKey);
	}

	/**
	 * Inventory keys store -1 as menuId, so any menuId in inventory slot JSON is ignored; menu
	 * keys need a non-negative menuId.
	 */
	private record SlotKey(String kind, int index, int menuId) {
		static SlotKey read(JsonObject slot) {
			try {
				String kind = StackCodec.string(slot, "kind");
				int index = StackCodec.integer(slot, "index", 0, Integer.MAX_VALUE);
				return switch (kind) {
					case "inventory" -> new SlotKey(kind, index, -1);
					case "menu" -> new SlotKey(kind, index, StackCodec.integer(slot, "menuId", 0, Integer.MAX_VALUE));
					default -> throw new IllegalArgumentException();
				};
			} catch (RuntimeException e) {
				fail("slot_invalid", EditorI18n.tr("cadeditor.message.editormod.afc1cd076c"));
				return null;
			}
		}
	}

	/** Requires a non-empty item whose fingerprint equals {@code baseline}. */
	public static void requireBaseline(String baseline, ItemStack current, RegistryAccess access, JsonObject slot) {
		// The baseline must be exactly 64 lowercase hex digits, the form fingerprint produces;
		// uppercase hex is rejected as session_lost.
		if (baseline == null || !baseline.matches("[0-9a-f]{64}")) fail("session_lost", EditorI18n.tr("cadeditor.message.editorsessions.0cc60b5de9"));
		// An empty item always counts as changed, whatever baseline was sent.
		if (current.isEmpty()) changed(slot);
		if (!baseline.equals(fingerprint(current, access))) changed(slot);
	}

	static void changed(JsonObject slot) {
		SlotKey key = SlotKey.read(slot);
		// The message names either the inventory or the menu, along with the slot index.
		fail("item_changed", EditorI18n.tr("cadeditor.message.editorsessions.7c39c9744e", key.kind.equals("inventory") ? EditorI18n.tr("cadeditor.message.editorsessions.f38b0d6142") : EditorI18n.tr("cadeditor.ui.pages.6d23f04b26"), key.index));
	}

	/** SHA-256 over a canonical tagged binary encoding of the codec-encoded stack. */
	public static String fingerprint(ItemStack stack, RegistryAccess access) {
		// getOrThrow throws if the stack cannot be encoded.
		Tag encoded = ItemStack.CODEC.encodeStart(access.createSerializationContext(NbtOps.INSTANCE), stack).getOrThrow();
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			canonical(encoded, digest);
			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException impossible) {
			throw new IllegalStateException(impossible);
		}
	}

	/**
	 * A 4-byte big-endian length comes before the UTF-8 bytes, so "ab" then "c" hashes differently
	 * from "a" then "bc".
	 */
	private static void part(MessageDigest digest, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
		digest.update(bytes);
	}

	/**
	 * Each tag begins with its type id byte. Compound keys are hashed in sorted order, so
	 * {b:1,a:2} and {a:2,b:1} give the same fingerprint, while lists keep their element order and
	 * other tags are hashed by their text form.
	 */
	private static void canonical(Tag tag, MessageDigest digest) {
		digest.update(tag.getId());
		if (tag instanceof CompoundTag object) {
			TreeSet<String> keys = new TreeSet<>(object.keySet());
			part(digest, Integer.toString(keys.size()));
			for (String key : keys) {
				part(digest, key);
				canonical(object.get(key), digest);
			}
		} else if (tag instanceof ListTag list) {
			part(digest, Integer.toString(list.size()));
			for (Tag element : list) canonical(element, digest);
		} else {
			part(digest, tag.toString());
		}
	}
}
