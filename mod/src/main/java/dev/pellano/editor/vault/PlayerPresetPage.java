/*
 * Exposes one stored player preset to the world-session editor. The constructor reads the preset
 * and builds a slot descriptor with a fresh token. It then materializes the template into a
 * projection player and keeps that player's snapshot in world, with vault status attached. apply
 * checks that the request matches the current revision and slot and only touches sections the
 * template has. It replays the edit on a freshly materialized player and merges the before and
 * after captures into the stored template. Finally it writes that template to the store and
 * replaces world with the new snapshot.
 */
package dev.pellano.editor.vault;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorSessions;
import dev.pellano.editor.StackCodec;
import dev.pellano.editor.world.PlayerWorldEdit;
import dev.pellano.editor.world.WorldMerge;
import dev.pellano.editor.world.WorldWire;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.Level;

/**
 * Adapts a saved player preset to the shared world-session editor by materializing it as a detached
 * projection player and writing the edited template back to the vault.
 */
public final class PlayerPresetPage {
	private final VaultStore store;
	private final VaultStore.Validator validator;
	private final Level level;
	private final String id;
	private final JsonObject slot;
	private JsonObject entry;
	private JsonObject world;

	public PlayerPresetPage(VaultStore store, VaultStore.Validator validator, Level level, String id) {
		this.store = store;
		this.validator = validator;
		this.level = level;
		// Parsing and re-printing normalizes the id and rejects anything that is not a UUID.
		this.id = UUID.fromString(id).toString();
		this.entry = store.playerPreset(this.id);
		slot = new JsonObject();
		slot.addProperty("kind", "entity");
		slot.addProperty("player", "preset");
		slot.addProperty("uuid", this.id);
		slot.addProperty("vault_id", this.id);
		slot.addProperty("dim", level.dimension().identifier().toString());
		// A new token per page means a slot echoed from another page instance fails the equality
		// check in apply.
		slot.addProperty("token", UUID.randomUUID().toString());
		world = snapshot(materialize(entry.getAsJsonObject("template")), entry, UUID.randomUUID().toString());
		var stats = new JsonObject();
		stats.addProperty("op", "stats");
		durability(world, store.execute(stats, validator));
		WorldWire.encode(world);
	}

	public JsonObject world() { return world.deepCopy(); }

	/**
	 * Validates the template and expands it into change data against an empty player node. It then
	 * prepares those changes on top of the player's saved data, with Health and AbsorptionAmount
	 * zeroed, before writing them detached.
	 */
	private PlayerWorldEdit.ProjectionPlayer materialize(JsonObject storedTemplate) {
		var template = PlayerPresetValidation.validate(storedTemplate, validator);
		var player = new PlayerWorldEdit.ProjectionPlayer(level, UUID.fromString(id));
		var spec = new JsonObject();
		spec.addProperty("kind", "player_preset");
		spec.add("template", template);
		var node = new JsonObject();
		node.add("player", new JsonObject());
		var changes = VaultTemplates.expand(spec, node);
		var previousData = PlayerWorldEdit.values(player);
		previousData.addProperty("Health", 0);
		previousData.addProperty("AbsorptionAmount", 0);
		var previous = PlayerWorldEdit.prepare(player, PlayerWorldEdit.with(PlayerWorldEdit.save(player), previousData), changes);
		PlayerWorldEdit.writeDetached(player, previous);
		// Health ends at 20, or at the maximum health if that is lower, so a player whose maximum
		// health is 10 gets 10.
		player.setHealth(Math.min(20f, player.getMaxHealth()));
		return player;
	}

	private JsonObject snapshot(PlayerWorldEdit.ProjectionPlayer player, JsonObject source, String revision) {
		var metadata = new JsonObject();
		metadata.addProperty("self", false);
		metadata.addProperty("name", source.get("name").getAsString());
		metadata.addProperty("uuid", id);
		metadata.addProperty("preset", true);
		metadata.addProperty("vault_id", id);
		var sections = new JsonArray();
		source.getAsJsonObject("template").getAsJsonObject("sections").keySet().forEach(sections::add);
		metadata.add("sections", sections);
		return PlayerWorldEdit.snapshot(player, PlayerWorldEdit.save(player), slot, metadata, revision);
	}

	public JsonObject apply(JsonObject request) {
		if (!StackCodec.string(request, "op").equals("apply")) {
			EditorSessions.fail("undo_unavailable", EditorI18n.tr("cadeditor.message.playerpresetpage.472b3b386d"));
		}
		// Both the revision and the whole slot object, token included, must equal the current
		// ones.
		if (!world.get("revision").equals(request.get("revision")) || !slot.equals(request.get("slot"))) {
			EditorSessions.fail("session_lost", EditorI18n.tr("cadeditor.message.playerpresetpage.0167dc33f1"));
		}
		var player = StackCodec.object(request, "entity");
		var fields = StackCodec.object(player, "player");
		var sections = entry.getAsJsonObject("template").getAsJsonObject("sections");
		for (var entryField : fields.entrySet()) {
			// Request field names map to template section names; anything unlisted maps to the
			// empty string and is rejected below.
			String section = switch (entryField.getKey()) {
				case "container" -> "container";
				case "active_effects" -> "effects";
				case "attributes" -> "attributes";
				case "ender" -> "ender";
				case "playerGameType" -> "game_mode";
				default -> "";
			};
			if (section.equals("container")) {
				for (var raw : entryField.getValue().getAsJsonObject().getAsJsonArray("slots")) {
					int slot = StackCodec.integer(raw.getAsJsonObject(), "slot", 0, Integer.MAX_VALUE);
					// Each container slot is checked on its own: a slot that is a key of the
					// equipment mapping needs an equipment section, and any other slot needs
					// inventory.
					if (!sections.has(Inventory.EQUIPMENT_SLOT_MAPPING.containsKey(slot) ? "equipment" : "inventory")) {
						EditorSessions.fail("protected_field", EditorI18n.tr("cadeditor.message.playerpresetpage.9cec18362c"));
					}
				}
			} else if (section.isEmpty() || !sections.has(section)) {
				EditorSessions.fail("protected_field", EditorI18n.tr("cadeditor.message.playerpresetpage.6998652857", entryField.getKey()));
			}
		}
		// The edit is replayed on a player rebuilt from the stored template, so the before and
		// after captures share one baseline.
		var before = materialize(entry.getAsJsonObject("template"));
		var beforeTemplate = capture(before);
		var values = PlayerWorldEdit.values(before);
		values.addProperty("Health", 0);
		values.addProperty("AbsorptionAmount", 0);
		var previousRoot = PlayerWorldEdit.with(PlayerWorldEdit.save(before), values);
		var afterRoot = PlayerWorldEdit.prepare(before, previousRoot, request);
		PlayerWorldEdit.writeDetached(before, afterRoot);
		var afterTemplate = capture(before);
		var templateChanges = PlayerWorldEdit.data(WorldMerge.projectChanges(
				wrapped(beforeTemplate), wrapped(afterTemplate), wrapped(entry.getAsJsonObject("template"))));
		var candidate = entry.deepCopy();
		candidate.add("template", templateChanges);
		// Materializing the merged template runs validation on it before anything is written to
		// the store.
		var probe = materialize(templateChanges);
		var next = snapshot(probe, candidate, UUID.randomUUID().toString());
		var reply = new JsonObject();
		reply.addProperty("status", "saved");
		reply.add("requestId", request.get("requestId"));
		reply.add("world", next);
		WorldWire.encode(reply);
		var update = new JsonObject();
		update.addProperty("op", "update");
		update.addProperty("id", id);
		update.add("template", templateChanges);
		// Sends the revision read with the current entry as the expected one.
		update.add("expectedTemplateRevision", entry.get("templateRevision"));
		var receipt = store.execute(update, validator);
		entry = store.playerPreset(id);
		next.getAsJsonObject("player").add("name", entry.get("name"));
		// world is replaced only after the store call returns, so an exception there leaves the
		// old revision current.
		durability(next, receipt);
		world = next;
		return reply;
	}

	private JsonObject capture(PlayerWorldEdit.ProjectionPlayer player) {
		var request = new JsonObject();
		request.add("world", snapshot(player, entry, world.get("revision").getAsString()));
		request.add("sections", world.getAsJsonObject("player").get("sections"));
		return VaultTemplates.capture("player_preset", request);
	}

	private static CompoundTag wrapped(JsonObject template) {
		return PlayerWorldEdit.with(new CompoundTag(), template);
	}

	/**
	 * Copies only those of the three status keys that the receipt carries.
	 */
	private static void durability(JsonObject world, JsonObject receipt) {
		var status = new JsonObject();
		for (var key : List.of("persisted", "readOnly", "storageError")) if (receipt.has(key)) status.add(key, receipt.get(key));
		world.add("vault", status);
	}
}
