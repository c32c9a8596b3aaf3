/*
 * Edits the riding links of a non-player entity in a server world. apply dispatches on the edit's
 * action to dismount the entity from its own vehicle, eject its passengers, summon and mount a new
 * passenger, or detach a named passenger found at any depth below it. Before each change, guard
 * and guardTree pass every affected entity to WorldTarget.resolve as a kind/dim/uuid entity slot.
 * The add path builds the passenger detached, optionally merges and checks requested NBT, hands it
 * to the caller's preflight hook, then mounts it and adds it to the level. previewAddition
 * separately returns a JSON snapshot of the vehicle as if the passenger had been added.
 */
package dev.pellano.editor.world;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorPolicy;
import dev.pellano.editor.EditorSessions;
import dev.pellano.editor.ItemRules;
import dev.pellano.editor.StackCodec;
import dev.pellano.editor.registry.EntitySchemaValidation;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public final class EntityRiding {
    private EntityRiding() {}

    /**
     * The action first picks an allowed key set, so an edit with extra keys is refused before
     * anything changes; for example {action:"remove", uuid:..., type:...} fails because type is
     * allowed only for add. An unknown action gets the set {action}, passes that check if it has
     * no other keys, and is then refused by the default branch. The vehicle is guarded up front in
     * every case, even when only its passengers are touched.
     */
    public static void apply(ServerPlayer player, Entity vehicle, JsonObject edit, Consumer<Entity> preflight) {
        guard(player, vehicle);
        String action = StackCodec.string(edit, "action");
        Set<String> keys = switch (action) {
            case "dismount" -> Set.of("action");
            case "eject" -> Set.of("action");
            case "add" -> Set.of("action", "type", "entity_data");
            case "remove" -> Set.of("action", "uuid");
            default -> Set.of("action");
        };
        if (!keys.containsAll(edit.keySet())) {
            throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityriding.614a8ff2b9"));
        }
        switch (action) {
            case "dismount" -> {
                // For dismount the given entity is the rider. It must be mounted, and both its own
                // passenger tree, which leaves with it, and the mount it leaves are guarded.
                if (vehicle.getVehicle() == null) {
                    throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityriding.3139523d8c"));
                }
                guardTree(player, vehicle);
                guard(player, vehicle.getVehicle());
                vehicle.stopRiding();
            }
            case "eject" -> {
                // Each direct passenger and everything stacked on it is guarded before ejecting,
                // so one refused entity stops the eject before any passenger is removed.
                for (Entity p : vehicle.getPassengers()) guardTree(player, p);
                vehicle.ejectPassengers();
            }
            case "add" -> add(player, vehicle, edit, preflight);
            case "remove" -> {
                // UUID.fromString throws IllegalArgumentException on a malformed uuid. The search
                // covers every depth, so a passenger riding another passenger can be removed; only
                // that one link is broken, and its own riders stay on it.
                UUID id = UUID.fromString(StackCodec.string(edit, "uuid"));
                Entity passenger = descendants(vehicle).filter(candidate -> candidate.getUUID().equals(id)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityriding.cfa3f0ec36")));
                guardTree(player, passenger);
                passenger.stopRiding();
            }
            default -> throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityriding.d55eadc23a", action));
        }
    }

    /**
     * Builds an entity slot from the entity's dimension id and UUID string and passes it to
     * WorldTarget.resolve after the Player check. Nothing that resolve returns is used, so the
     * call matters only for whether it completes.
     */
    public static void guard(ServerPlayer player, Entity entity) {
        WorldAccess.nonPlayer(entity instanceof Player);
        JsonObject slot = new JsonObject();
        slot.addProperty("kind", "entity");
        slot.addProperty("dim", entity.level().dimension().identifier().toString());
        slot.addProperty("uuid", entity.getStringUUID());
        WorldTarget.resolve(player, slot);
    }

    // Guards the entity and every passenger stacked on it.
    private static void guardTree(ServerPlayer player, Entity e) { guard(player, e); e.getPassengers().forEach(p -> guardTree(player, p)); }

    /**
     * Guards the vehicle and its current passengers, then caps the stack: with 256 or more
     * entities already below the vehicle at any depth the add is refused, so a vehicle with 255
     * can still take one more and reach 256.
     */
    private static void add(ServerPlayer player, Entity vehicle, JsonObject edit, Consumer<Entity> preflight) {
        guardTree(player, vehicle);
        if (descendants(vehicle).count() >= 256) {
            throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityriding.3aec50b1a5"));
        }
        Identifier id = Identifier.parse(StackCodec.string(edit, "type"));
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityriding.343bf284c1", id));
        }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
        // Player types and types that cannot be serialized are refused; the passenger is saved to
        // NBT below and again in previewAddition.
        if (type == EntityType.PLAYER || !type.canSerialize()) {
            EditorSessions.fail("unsupported_target", EditorI18n.tr("cadeditor.message.entityriding.a5db96cece"));
        }
        if (type.onlyOpCanSetNbt() && !EditorPolicy.gameMaster(player)) {
            EditorSessions.fail("not_allowed", EditorI18n.tr("cadeditor.message.entityriding.a524c7a20d"));
        }
        ServerLevel level = (ServerLevel) vehicle.level();
        // The entity is created detached with the COMMAND spawn reason and is only added to the
        // level at the end.
        Entity passenger = type.create(level, EntitySpawnReason.COMMAND);
        if (passenger == null) {
            EditorSessions.fail("unsupported_target", EditorI18n.tr("cadeditor.message.entityriding.69ef0edf3d"));
        }
        // before is the fresh entity's default save; requested starts as a copy, so comparing the
        // two shows exactly what the edit changes.
        CompoundTag before = WorldTarget.saveEntity(passenger, level.registryAccess());
        CompoundTag requested = before.copy();
        if (edit.has("entity_data")) {
            var data = edit.get("entity_data");
            // entity_data may be an SNBT string or a JSON object; JSON that converts to a
            // non-compound tag makes the cast throw ClassCastException.
            CompoundTag fields = data.isJsonPrimitive() ? WorldNbt.parse(data.getAsString())
                : (CompoundTag) JsonOps.INSTANCE.convertTo(NbtOps.INSTANCE, data);
            // merge overlays the given keys onto the defaults, so keys missing from entity_data
            // keep their default values.
            requested.merge(fields);
            WorldNbt.protect(before, requested, true);
            // After WorldNbt.protect, every key in EntityVolatile.CURRENT must still equal its
            // value in before, or the add fails with protected_field naming that key.
            for (String key : EntityVolatile.CURRENT) {
                if (!Objects.equals(before.get(key), requested.get(key))) {
                    EditorSessions.fail("protected_field", EditorI18n.tr("cadeditor.message.entityriding.380c5c9156", key));
                }
            }
            EntitySchemaValidation.validate(requested, level, 0);
            ItemRules.check(player, before, requested);
            // copyEntity yields the tag actually loaded, and requireEditedFieldsRetained compares
            // it with before and requested before the passenger is touched.
            CompoundTag prepared = WorldTarget.copyEntity(passenger, requested, level, level.registryAccess());
            WorldNbt.requireEditedFieldsRetained(before, requested, prepared);
            EntityWorldEdit.load(passenger, prepared, level.registryAccess());
        }
        // Position is set after any loaded data, so a Pos in entity_data does not decide where the
        // passenger appears.
        passenger.setPos(vehicle.position());
        // preflight sees the fully prepared passenger before it is mounted or spawned; an
        // exception here leaves nothing in the world.
        preflight.accept(passenger);
        // Mounting happens before addFreshEntity; if either throws, the passenger is dismounted
        // and discarded so no half-added entity stays on the vehicle, and the same exception is
        // rethrown.
        try {
            tryRide(passenger, vehicle);
            if (!level.addFreshEntity(passenger)) {
                throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityriding.ac68965ee6"));
            }
        } catch (RuntimeException error) {
            passenger.stopRiding();
            passenger.discard();
            throw error;
        }
    }

    /**
     * Refuses self-riding, removed entities and pairs in different levels, then calls startRiding
     * with the arguments false and true; a false result becomes ride_rejected.
     */
    public static void tryRide(Entity passenger, Entity vehicle) {
        WorldAccess.nonPlayer(passenger instanceof Player);
        WorldAccess.nonPlayer(vehicle instanceof Player);
        if (passenger == vehicle || vehicle.isRemoved() || passenger.isRemoved() || passenger.level() != vehicle.level()) {
            throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityriding.df8fc4e761"));
        }
        if (!passenger.startRiding(vehicle, false, true)) {
            EditorSessions.fail("ride_rejected", EditorI18n.tr("cadeditor.message.entityriding.0c4091d2a8"));
        }
    }

    // All passengers below root, depth first.
    private static Stream<Entity> descendants(Entity root) {
        // Each passenger is emitted before its own riders: for a boat carrying A, which carries B,
        // the order is A, B.
        return root.getPassengers().stream().flatMap(p -> Stream.concat(Stream.of(p), descendants(p)));
    }

    /**
     * Works on a deep copy of a snapshot whose snbt holds the vehicle's NBT. The passenger's save
     * is appended to a copy of the Passengers list, or to a new list when there is none; canUndo
     * is set false and a row with an empty passengers array joins views.riding.passengers. A
     * missing snbt, views or riding entry makes the lookups throw.
     */
    public static JsonObject previewAddition(JsonObject snapshot, Entity passenger, RegistryAccess access) {
        JsonObject out = snapshot.deepCopy();
        CompoundTag nbt = WorldNbt.parse(snapshot.get("snbt").getAsString());
        var list = nbt.getList("Passengers").map(tags -> tags.copy()).orElseGet(ListTag::new);
        list.add(WorldTarget.saveEntity(passenger, access));
        nbt.put("Passengers", list);
        // The limit is on SNBT length, 1048576 characters, and is checked before out is changed.
        if (nbt.toString().length() > 1048576) {
            EditorSessions.fail("payload_too_large", EditorI18n.tr("cadeditor.message.entityriding.74e1362ac1"));
        }
        out.addProperty("snbt", nbt.toString());
        out.add("nbt", (JsonElement) NbtOps.INSTANCE.convertTo(JsonOps.INSTANCE, nbt));
        out.addProperty("canUndo", false);
        JsonObject row = new JsonObject();
        row.addProperty("type", BuiltInRegistries.ENTITY_TYPE.getKey(passenger.getType()).toString());
        row.addProperty("uuid", passenger.getStringUUID());
        row.addProperty("summary", passenger.getName().getString());
        row.add("passengers", new JsonArray());
        out.getAsJsonObject("views").getAsJsonObject("riding").getAsJsonArray("passengers").add(row);
        return out;
    }
}
