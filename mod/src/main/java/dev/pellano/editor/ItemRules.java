package dev.pellano.editor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Content rules for edited items and world NBT, from the policy's {@code itemRules}. With
 * blockCommandClicks on, text may gain no command-running click event unless the acting player has
 * {@link EditorPermission#ITEM_BYPASS}; click events already present in the baseline stay allowed.
 */
public final class ItemRules {
	/** The player whose request is being handled on this thread, for checkCurrent. */
	private static final ThreadLocal<ServerPlayer> ACTOR = new ThreadLocal<>();

	private ItemRules() {}

	public record Settings(boolean blockCommandClicks) {
		public static final Settings DEFAULT = new Settings(true);
		private static final Set<String> KEYS = Set.of("blockCommandClicks");

		/** Strict like HistorySettings.parse: a missing block is DEFAULT, unknown keys fail. */
		public static Settings parse(JsonElement element) {
			if (element == null) return DEFAULT;
			if (!element.isJsonObject()) throw new IllegalArgumentException("itemRules must be an object");
			JsonObject object = element.getAsJsonObject();
			for (String key : object.keySet())
				if (!KEYS.contains(key)) throw new IllegalArgumentException("itemRules." + key + " is not a setting");
			JsonElement value = object.get("blockCommandClicks");
			if (value == null) return DEFAULT;
			if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean())
				throw new IllegalArgumentException("itemRules.blockCommandClicks must be true or false");
			return new Settings(value.getAsBoolean());
		}

		public JsonElement toJson() {
			JsonObject json = new JsonObject();
			json.addProperty("blockCommandClicks", blockCommandClicks);
			return json;
		}
	}

	/** Binds the acting player to this thread until closed; scopes nest. */
	public static final class Scope implements AutoCloseable {
		private final ServerPlayer previous;
		private Scope(ServerPlayer previous) { this.previous = previous; }
		@Override public void close() {
			if (previous == null) ACTOR.remove(); else ACTOR.set(previous);
		}
	}

	public static Scope enter(ServerPlayer player) {
		ServerPlayer previous = ACTOR.get();
		ACTOR.set(player);
		return new Scope(previous);
	}

	public static void check(ServerPlayer player, ItemStack before, ItemStack after) {
		fail(violation(player, before, after));
	}

	public static void check(ServerPlayer player, CompoundTag before, CompoundTag after) {
		fail(violation(player, commands(tree(before)), commands(tree(after))));
	}

	/** check for the player bound by enter. */
	public static void checkCurrent(ItemStack before, ItemStack after) {
		check(ACTOR.get(), before, after);
	}

	/** Null when allowed, otherwise the reason. */
	public static String violation(ServerPlayer player, ItemStack before, ItemStack after) {
		return violation(player, commands(tree(player, before)), commands(tree(player, after)));
	}

	private static String violation(ServerPlayer player, List<String> before, List<String> after) {
		EditorPolicy policy = EditorPolicy.current();
		if (!policy.itemRules().blockCommandClicks()) return null;
		for (String command : after) {
			if (before.remove(command)) continue;
			if (player != null && policy.allowed(player, EditorPermission.ITEM_BYPASS)) return null;
			return EditorI18n.tr("cadeditor.message.itemrules.command_click", command);
		}
		return null;
	}

	private static void fail(String reason) {
		if (reason != null) EditorSessions.fail("item_restricted", reason);
	}

	private static JsonElement tree(ServerPlayer player, ItemStack stack) {
		if (stack == null || stack.isEmpty()) return null;
		return ItemStack.CODEC.encodeStart(player == null ? JsonOps.INSTANCE
				: player.registryAccess().createSerializationContext(JsonOps.INSTANCE), stack).getOrThrow();
	}

	private static JsonElement tree(CompoundTag tag) {
		return tag == null ? null : NbtOps.INSTANCE.convertTo(JsonOps.INSTANCE, tag);
	}

	/** Every run_command click event in the tree, including text stored as JSON strings. */
	private static List<String> commands(JsonElement element) {
		List<String> out = new ArrayList<>();
		collect(element, out);
		return out;
	}

	private static void collect(JsonElement element, List<String> out) {
		if (element == null) return;
		if (element.isJsonArray()) {
			for (JsonElement child : element.getAsJsonArray()) collect(child, out);
		} else if (element.isJsonObject()) {
			JsonObject object = element.getAsJsonObject();
			JsonElement action = object.get("action");
			if (action != null && action.isJsonPrimitive() && action.getAsString().equals("run_command")) {
				JsonElement command = object.has("command") ? object.get("command") : object.get("value");
				out.add(command == null || !command.isJsonPrimitive() ? "" : command.getAsString());
			}
			for (var entry : object.entrySet()) collect(entry.getValue(), out);
		} else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
			String text = element.getAsString().strip();
			if (!text.contains("run_command") || !(text.startsWith("{") || text.startsWith("["))) return;
			try {
				collect(JsonParser.parseString(text), out);
			} catch (RuntimeException ignored) {
				// Plain text that only looks like JSON holds no click event.
			}
		}
	}
}
