/*
 * Handles open, apply and undo requests for editing an offline player through the entity
 * world-edit session flow. Each request loads the file with readFull and builds a live player from
 * it, so all comparisons run on in-game state. open starts a session and returns a snapshot. apply
 * merges the client's edit with the current state, turns the resulting entity changes back into
 * file data, rejects the request if any requested value did not stick, and then writes the file
 * through OfflinePlayerEdit.replace. undo checks the session and then always fails.
 */
package dev.pellano.editor.world;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorPermission;
import dev.pellano.editor.EditorPolicy;
import dev.pellano.editor.EditorSessions;
import dev.pellano.editor.StackCodec;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.SharedConstants;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

import org.slf4j.LoggerFactory;

final class OfflinePlayerWorld {
    private OfflinePlayerWorld() {
    }

    static void route(ServerPlayer actor, JsonObject request, EditorPolicy policy, WorldEditSessions sessions, Consumer<JsonObject> sink) {
        policy.require(actor, EditorPermission.PLAYER_OFFLINE, "player_forbidden");
        MinecraftServer server = actor.level().getServer();
        JsonObject supplied = StackCodec.object(request, "slot");
        UUID target = UUID.fromString(StackCodec.string(supplied, "uuid"));
        String op = StackCodec.string(request, "op");
        String id = StackCodec.string(request, "requestId");
        if (!Set.of("open", "apply", "undo").contains(op)) {
            EditorSessions.fail("invalid_request", EditorI18n.tr("cadeditor.message.offlineplayerworld.4a6d9aebd2"));
        }
        // Rate limiting happens before the player file is read.
        sessions.rateLimit(actor.getUUID());
        OfflinePlayerEdit.Snapshot file = OfflinePlayerEdit.readFull(server, target);
        PlayerProfiles.loaded(server, file.data(), player -> {
            CompoundTag current = projection(player, target);
            JsonObject metadata = new JsonObject();
            metadata.addProperty("self", false);
            metadata.addProperty("uuid", target.toString());
            metadata.addProperty("name", PlayerProfiles.name(server, target));
            metadata.addProperty("offline", true);
            if (op.equals("open")) {
                JsonObject slot = new JsonObject();
                slot.addProperty("kind", "entity");
                slot.addProperty("player", "offline");
                slot.addProperty("uuid", target.toString());
                slot.addProperty("dim", player.level().dimension().identifier().toString());
                slot.addProperty("token", UUID.randomUUID().toString());
                JsonObject world = PlayerWorldEdit.snapshot(player, current, slot, metadata, WorldNbt.revision(current));
                JsonObject reply = reply("opened", id, world);
                // The reply is encoded before the session opens, so an encoding failure leaves no
                // session behind.
                WorldWire.encode(reply);
                WorldEditSessions.State state = sessions.open(actor.getUUID(), slot, current);
                world.addProperty("revision", state.revision);
                sink.accept(reply);
                return null;
            }
            // Checks the supplied slot and revision against the session and the current state.
            // Because undo is rejected only after this check, a stale session reports its own
            // error first.
            WorldEditSessions.State state = sessions.require(actor.getUUID(), supplied, StackCodec.string(request, "revision"), current);
            if (op.equals("undo")) {
                EditorSessions.fail("undo_unavailable", EditorI18n.tr("cadeditor.message.offlineplayerworld.bef6a182fa"));
            }
            // Merges the client's edit, made against the session baseline, with the current state,
            // then prepares the result again with an empty patch to normalize it.
            CompoundTag mine = PlayerWorldEdit.prepare(player, state.baseline, request);
            CompoundTag merged = WorldMerge.merge(state.baseline, mine, current);
            CompoundTag prepared = PlayerWorldEdit.prepare(player, merged, new JsonObject());
            // Saving before and after writeDetached lets projectChanges carry only the fields that
            // changed onto the file data, so the others keep their file values.
            CompoundTag nativeBefore = WorldTarget.saveEntity(player, player.registryAccess());
            PlayerWorldEdit.writeDetached(player, prepared);
            CompoundTag nativeAfter = WorldTarget.saveEntity(player, player.registryAccess());
            CompoundTag desired = WorldMerge.projectChanges(nativeBefore, nativeAfter, file.data());
            desired.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
            CompoundTag after = projection(player, target);
            JsonObject expectedValues = PlayerWorldEdit.data(prepared);
            JsonObject actualValues = PlayerWorldEdit.data(after);
            TreeSet<String> dropped = new TreeSet<>();
            // A key counts as dropped when its value after writing differs from the prepared
            // value. Attributes are compared separately below.
            for (String key : expectedValues.keySet()) {
                if (!key.equals("attributes") && !Objects.equals(expectedValues.get(key), actualValues.get(key))) {
                    dropped.add(key);
                }
            }
            // Collects the attribute modifier ids that active effects create, from both the
            // current and the requested effects. Those modifiers are then ignored when comparing
            // attributes.
            HashMap<String, Set<String>> effectModifiers = new HashMap<>();
            for (JsonObject values : List.of(PlayerWorldEdit.data(current), expectedValues)) {
                for (JsonElement raw : values.getAsJsonArray("active_effects")) {
                    MobEffectInstance effect = MobEffectInstance.CODEC.parse(
                            player.registryAccess().createSerializationContext(JsonOps.INSTANCE), raw).getOrThrow();
                    effect.getEffect().value().createModifiers(effect.getAmplifier(), (attribute, modifier) -> effectModifiers
                            .computeIfAbsent(BuiltInRegistries.ATTRIBUTE.getKey(attribute.value()).toString(), key -> new HashSet<>())
                            .add(modifier.id().toString()));
                }
            }
            if (!withoutEffectModifiers(expectedValues, effectModifiers).equals(withoutEffectModifiers(actualValues, effectModifiers))) {
                dropped.add("attributes");
            }
            if (!dropped.isEmpty()) {
                EditorSessions.fail("invalid_nbt", EditorI18n.tr("cadeditor.message.offlineplayerworld.911266ffdd", dropped));
            }
            // Loads desired into a fresh player and compares it with after, confirming that the
            // file about to be written reproduces the edited state.
            JsonObject world = PlayerProfiles.loaded(server, desired, check -> {
                if (!PlayerWorldEdit.data(after).equals(PlayerWorldEdit.data(PlayerWorldEdit.save(check)))) {
                    EditorSessions.fail("invalid_nbt", EditorI18n.tr("cadeditor.message.offlineplayerworld.671441e629"));
                }
                return PlayerWorldEdit.snapshot(check, projection(check, target), state.slot, metadata, state.revision);
            });
            // Encoding happens before the file write, so an encoding failure leaves the file
            // untouched.
            JsonObject reply = reply("saved", id, world);
            WorldWire.encode(reply);
            // replace refuses the write if the file's bytes differ from those hashed by readFull.
            OfflinePlayerEdit.replace(server, target, file, desired);
            state.saved(current, after, true);
            world.addProperty("revision", state.revision);
            LoggerFactory.getLogger("WorldEditor").info("[CAD-Editor-World] audit player={} op=offline_apply target={} before={} after={}",
                    actor.getUUID(), target, WorldNbt.revision(current), WorldNbt.revision(after));
            sink.accept(reply);
            return null;
        });
    }

    /**
     * Works on a deep copy. For each attribute row it keeps only modifiers whose id is not in that
     * attribute's managed set, and rows with no set keep all their modifiers.
     */
    private static JsonArray withoutEffectModifiers(JsonObject values, Map<String, Set<String>> managed) {
        JsonArray attributes = values.getAsJsonArray("attributes").deepCopy();
        for (JsonElement raw : attributes) {
            JsonObject row = raw.getAsJsonObject();
            Set<String> ids = managed.getOrDefault(row.get("id").getAsString(), Set.of());
            JsonArray mods = new JsonArray();
            for (JsonElement mod : row.getAsJsonArray("modifiers")) {
                if (!ids.contains(mod.getAsJsonObject().get("id").getAsString())) {
                    mods.add(mod);
                }
            }
            row.add("modifiers", mods);
        }
        return attributes;
    }

    private static CompoundTag projection(ServerPlayer player, UUID fallback) {
        CompoundTag tag = PlayerWorldEdit.save(player);
        // The UUID is stored as the target's string form, overwriting whatever the save produced.
        tag.putString("UUID", fallback.toString());
        return tag;
    }

    private static JsonObject reply(String status, String id, JsonObject world) {
        JsonObject out = new JsonObject();
        out.addProperty("status", status);
        out.addProperty("requestId", id);
        out.add("world", world);
        return out;
    }
}
