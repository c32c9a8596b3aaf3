/*
 * Loads, validates and installs the server-wide editor policy, and answers permission checks with
 * it. `load` reads cadeditor.json from the platform config directory, or an empty object if the
 * file is absent. It passes the JSON to `parse` and the nested settings parsers, writes a complete
 * file only when none existed, then calls `install`, which publishes the policy through a volatile
 * static field. Every permission check builds `Facts` from the player and requires `USE` before
 * any other permission. It then asks the platform provider, passing a vanilla fallback derived
 * from the permission's `Default` rule and the creative flags. The `require` variants turn a
 * denial into an `EditorSessions.Failure` after recording the denied node in `HistoryContext`.
 */
package dev.pellano.editor;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pellano.editor.history.HistoryContext;
import dev.pellano.editor.history.HistorySettings;
import dev.pellano.editor.platform.Platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.ServiceConfigurationError;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.Permissions;

import org.slf4j.LoggerFactory;

/** Permission flags controlling which players may use the editor and item operations. */
public record EditorPolicy(
		int adminLevel, boolean creativeItemEdit, boolean creativeWorldEdit,
		HistorySettings history, ItemRules.Settings itemRules, boolean debugLog) {
	/**
	 * Keys accepted without an unknown-key warning; permissionLevel and creativeOnly are listed
	 * here, but parse reads neither of them.
	 */
	private static final Set<String> KEYS = Set.of("adminLevel", "creativeItemEdit", "creativeWorldEdit",
			"itemRules", "history", "debugLog", "permissionLevel", "creativeOnly");
	/** Legacy behavior: creative players may edit both items and the world. */
	public static final EditorPolicy LEGACY = new EditorPolicy(2, true, true, HistorySettings.DEFAULT);
	/**
	 * DEFAULT differs from LEGACY only in creativeWorldEdit, and parse takes its fields as the
	 * values for missing keys.
	 */
	public static final EditorPolicy DEFAULT = new EditorPolicy(2, true, false, HistorySettings.DEFAULT);
	/**
	 * Volatile so a policy installed on one thread is seen by current() on others without locking;
	 * it holds DEFAULT until install runs.
	 */
	private static volatile EditorPolicy current = DEFAULT;

	/** Player facts used for the vanilla fallback decision. */
	public record Facts(boolean admin, boolean owner, boolean creative) {}

	/** Resolves a permission node, given the vanilla fallback value. */
	@FunctionalInterface
	public interface Provider { boolean decide(String node, boolean vanillaDefault); }

	/**
	 * The 1-4 range matches what integer() enforces for adminLevel in parse, so parsed and
	 * hand-built policies obey the same rule.
	 */
	public EditorPolicy {
		if (adminLevel < 1 || adminLevel > 4) throw new IllegalArgumentException("adminLevel must be 1-4");
		Objects.requireNonNull(history);
		Objects.requireNonNull(itemRules);
	}

	/**
	 * Fills item rules with ItemRules.Settings.DEFAULT and turns debug logging off.
	 */
	public EditorPolicy(int adminLevel, boolean creativeItemEdit, boolean creativeWorldEdit, HistorySettings history) {
		this(adminLevel, creativeItemEdit, creativeWorldEdit, history, ItemRules.Settings.DEFAULT, false);
	}

	public EditorPolicy(int permissionLevel, boolean creativeOnly) {
		this(2, true, true, HistorySettings.DEFAULT);
	}

	public static EditorPolicy current() { return current; }

	/**
	 * Verbose write logging is on if either the policy's debugLog or the cadeditor.debug system
	 * property is true, so a config value of false cannot override the property.
	 */
	public static void install(EditorPolicy policy) {
		current = Objects.requireNonNull(policy);
		EditorWriteLog.verbose(policy.debugLog() || Boolean.getBoolean("cadeditor.debug"));
	}

	public static EditorPolicy load() {
		Path path = Platform.get().configDir().resolve("cadeditor.json");
		try {
			JsonObject json;
			// A missing file is parsed as an empty object, so every field takes its default.
			if (Files.exists(path)) {
				json = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
			} else {
				json = new JsonObject();
			}
			// Unknown keys only log a warning; they do not stop the load.
			for (String key : json.keySet()) {
				if (!KEYS.contains(key)) LoggerFactory.getLogger("cadeditor").warn("[CAD-Editor] {}: unknown key {} ignored", path, key);
			}
			EditorPolicy policy = parse(json);
			// The full policy is written only when no file existed, so an existing file is never
			// rewritten even if it lacks keys.
			if (!Files.exists(path)) {
				JsonObject complete = policy.toJson();
				Files.createDirectories(path.getParent());
				// Writing to a sibling temporary file and then moving it atomically keeps a
				// half-written cadeditor.json from ever appearing at the real path.
				Path temporary = path.resolveSibling("cadeditor.json.tmp");
				Files.writeString(temporary, new GsonBuilder().setPrettyPrinting().create().toJson(complete) + "\n");
				Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			}
			install(policy);
			return policy;
		} catch (IOException | RuntimeException e) {
			// Read, parse and validation errors, including IllegalArgumentException from bool or
			// integer, end up here; install is skipped, so current keeps its previous value.
			throw new IllegalStateException(EditorI18n.tr("cadeditor.message.editorpolicy.unable_read", path, e.getMessage()), e);
		}
	}

	public static EditorPolicy parse(JsonObject json) {
		// Example: "adminLevel": 3 gives 3, an absent key gives 2, and 2.5 or 5 throws.
		int level = integer(json, "adminLevel", DEFAULT.adminLevel, 1, 4);
		boolean item = bool(json, "creativeItemEdit", DEFAULT.creativeItemEdit);
		boolean world = bool(json, "creativeWorldEdit", DEFAULT.creativeWorldEdit);
		return new EditorPolicy(level, item, world, HistorySettings.parse(json.get("history")),
				ItemRules.Settings.parse(json.get("itemRules")), bool(json, "debugLog", DEFAULT.debugLog));
	}

	public JsonObject toJson() {
		JsonObject json = new JsonObject();
		json.addProperty("adminLevel", adminLevel);
		json.addProperty("creativeItemEdit", creativeItemEdit);
		json.addProperty("creativeWorldEdit", creativeWorldEdit);
		json.add("itemRules", itemRules.toJson());
		json.add("history", history.toJson());
		json.addProperty("debugLog", debugLog);
		return json;
	}

	/** Any failed {@code use} check makes every editor capability unavailable. */
	public boolean allowed(ServerPlayer player, EditorPermission permission) {
		// Facts are rebuilt on every call: admin from the configured command level, owner from
		// vanilla owner permission, creative from the game mode.
		Facts facts = new Facts(admin(player), player.permissions().hasPermission(Permissions.COMMANDS_OWNER), player.isCreative());
		// The provider gets each node with its vanilla fallback; the listed provider errors are
		// absorbed so the check still returns an answer.
		return decide(permission, facts, (node, fallback) -> {
			try { return Platform.get().hasPermission(player, node, fallback); }
			catch (LinkageError | IllegalStateException | ServiceConfigurationError | NoSuchElementException e) {
				// A broken provider falls back to the vanilla decision.
				return fallback;
			}
		});
	}

	/** Requires {@code use} first, then asks the provider with the vanilla fallback. */
	public boolean decide(EditorPermission permission, Facts facts, Provider provider) {
		// For USE itself the recursion is skipped, so any other permission queries the provider
		// twice, first for USE and then for the permission.
		if (permission != EditorPermission.USE && !decide(EditorPermission.USE, facts, provider)) return false;
		return provider.decide(permission.node, fallback(facts, permission.fallback));
	}

	/** Fails with the given code unless the player holds the permission. */
	public void require(ServerPlayer player, EditorPermission permission, String code) {
		if (allowed(player, permission)) return;
		// The denied node is recorded before fail throws, so it is available to whatever reads
		// HistoryContext.
		HistoryContext.node(permission.node);
		EditorSessions.fail(code, EditorI18n.tr("cadeditor.message.permission.denied", permission.node));
	}

	public void requireAny(ServerPlayer player, String code, EditorPermission ... permissions) {
		// Permissions are tried in the given order and the first one allowed ends the check; a
		// denial reports the first permission's node.
		for (EditorPermission permission : permissions) if (allowed(player, permission)) return;
		HistoryContext.node(permissions[0].node);
		EditorSessions.fail(code, EditorI18n.tr("cadeditor.message.permission.denied", permissions[0].node));
	}

	/** Per-permission capability snapshot for the player. */
	public Map<String, Boolean> capabilities(ServerPlayer player) {
		LinkedHashMap<String, Boolean> out = new LinkedHashMap<>();
		// A LinkedHashMap keeps entries in enum declaration order.
		for (EditorPermission permission : EditorPermission.values()) out.put(permission.key(), allowed(player, permission));
		// A derived entry: command clicks are allowed when the item rules do not block them, or
		// when the player holds ITEM_BYPASS.
		out.put("item.command_clicks", !itemRules.blockCommandClicks() || allowed(player, EditorPermission.ITEM_BYPASS));
		return out;
	}

	public boolean admin(ServerPlayer player) {
		return player.permissions().hasPermission(level(adminLevel));
	}

	/**
	 * Example: with creativeItemEdit true, a non-admin in Creative gets true for CREATIVE_ITEMS,
	 * and the same player in Survival gets false.
	 */
	private boolean fallback(Facts facts, EditorPermission.Default rule) {
		return switch (rule) {
			case EVERYONE -> true;
			case ADMIN -> facts.admin();
			case OWNER -> facts.owner();
			// Admins are allowed regardless of game mode; others need the creative flag and Creative mode.
			case CREATIVE_ITEMS -> facts.admin() || creativeItemEdit && facts.creative();
			case CREATIVE_WORLD -> facts.admin() || creativeWorldEdit && facts.creative();
		};
	}

	/**
	 * Converts a numeric level through PermissionLevel.byId into a vanilla command-level
	 * permission; adminLevel 2 checks command level 2.
	 */
	public static Permission level(int level) {
		return new Permission.HasCommandLevel(PermissionLevel.byId(level));
	}

	/** Requires {@code use} plus item edit rights, or creative item rights while in Creative mode. */
	public void require(ServerPlayer player) {
		// USE is checked first; then ITEM_EDIT is enough, and ITEM_CREATIVE counts only while the
		// player is in Creative mode.
		require(player, EditorPermission.USE, "permission_denied");
		if (allowed(player, EditorPermission.ITEM_EDIT) ||
				player.isCreative() && allowed(player, EditorPermission.ITEM_CREATIVE)) return;
		HistoryContext.node(EditorPermission.ITEM_EDIT.node);
		EditorSessions.fail("permission_denied", EditorI18n.tr("cadeditor.message.editorpolicy.editing_needs_editor_s_item"));
	}

	/** Whether the player has game-master command permission. */
	public static boolean gameMaster(ServerPlayer player) {
		return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
	}

	public void requirePlayerEdit(ServerPlayer player) {
		require(player, EditorPermission.PLAYER_EDIT, "player_forbidden");
	}

	public boolean allows(boolean creative, boolean permitted) {
		return creative || permitted;
	}

	/**
	 * Only a JSON boolean is accepted; a string such as "true" or a number throws.
	 */
	private static boolean bool(JsonObject json, String key, boolean fallback) {
		JsonElement value = json.get(key);
		if (value == null) return fallback;
		if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) return value.getAsBoolean();
		throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.policy.invalid", key, "true / false"));
	}

	/**
	 * Accepts a JSON number with an integral value inside min..max: 3.0 yields 3, while 2.5, "3"
	 * and out-of-range values throw with the range in the message.
	 */
	static int integer(JsonObject json, String key, int fallback, int min, int max) {
		JsonElement value = json.get(key);
		if (value == null) return fallback;
		if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
				|| value.getAsDouble() != Math.rint(value.getAsDouble())
				|| value.getAsDouble() < min || value.getAsDouble() > max) {
			throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.policy.invalid", key, min + "-" + max));
		}
		return value.getAsInt();
	}
}
