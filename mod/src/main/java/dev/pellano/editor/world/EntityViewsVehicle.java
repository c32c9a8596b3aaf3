/*
 * Exposes vehicle-specific entity state as JSON and applies edits to it: container slots, the
 * minecart display block and offset, the command-block minecart command, and a read-only boat
 * type. supports names the section keys handled here, views builds readable sections from the live
 * entity plus its saved NBT, and schema describes the writable shapes. apply validates an edit and
 * writes it into the NBT tag being prepared, and verify later compares that requested tag with
 * what was actually saved. Every rejection is an IllegalArgumentException from require, and
 * sections written earlier in apply stay in nbt when a later check throws.
 */
package dev.pellano.editor.world;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import dev.pellano.editor.StackCodec;
import dev.pellano.editor.StackComparison;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.entity.vehicle.minecart.MinecartCommandBlock;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

final class EntityViewsVehicle {
private EntityViewsVehicle() {}
    /**
     * The keys match the section names that views emits; apply refuses boat_type outright.
     */
    static boolean supports(String key) {
        return Set.of("vehicle_container", "minecart_display", "minecart_command", "boat_type").contains(key);
    }

    /**
     * Each instanceof branch is independent, so one entity can receive several sections, for
     * example both vehicle_container and minecart_display when it is a container and a minecart.
     */
    static void views(JsonObject out, Entity entity, CompoundTag saved, RegistryAccess access) {
        if (entity instanceof ContainerEntity container) {
            JsonObject view = new JsonObject();
            view.addProperty("size", container.getContainerSize());
            // A loot table that is still set means the contents have not been generated yet, so
            // slots is sent as an empty array rather than listing placeholder stacks.
            boolean loot = container.getContainerLootTable() != null;
            view.addProperty("unresolved_loot", loot);
            JsonArray slots = new JsonArray();
            // Slots stay hidden while a loot table has not been rolled yet
            if (!loot) for (int i = 0; i < container.getContainerSize(); i++) {
                JsonObject row = new JsonObject();
                row.addProperty("slot", i);
                row.add("stack", EntityWorldEdit.stack(container.getItemStacks().get(i), access));
                slots.add(row);
            }
            view.add("slots", slots);
            out.add("vehicle_container", view);
        }
        if (entity instanceof AbstractMinecart cart) {
            JsonObject view = new JsonObject();
            // CustomDisplayTile is derived from whether DisplayState is present in the saved tag,
            // not from a stored flag; the state is turned into JSON and then into UI form by
            // BlockStateWire.ui.
            view.addProperty("CustomDisplayTile", saved.contains("DisplayState"));
            view.add("DisplayState", saved.contains("DisplayState") ? BlockStateWire.ui(EntityWorldEdit.json(saved.get("DisplayState"))) : JsonNull.INSTANCE);
            view.addProperty("DisplayOffset", cart.getDisplayOffset());
            out.add("minecart_display", view);
        }
        if (entity instanceof MinecartCommandBlock) {
            JsonObject view = new JsonObject();
            // A missing Command is shown as an empty string, while a missing LastOutput is shown
            // as JSON null.
            view.addProperty("Command", saved.getString("Command").orElse(""));
            view.add("LastOutput", saved.contains("LastOutput") ? EntityWorldEdit.component(saved.get("LastOutput"), access) : JsonNull.INSTANCE);
            out.add("minecart_command", view);
        }
        if (entity instanceof AbstractBoat) {
            JsonObject view = new JsonObject();
            view.addProperty("readOnly", true);
            // Only reports the registry id of the entity type; no field here can be written.
            view.addProperty("entityType", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
            view.addProperty("reason", "Wood and boat/raft kind are determined by entity type");
            out.add("boat_type", view);
        }
    }

    /**
     * Describes the writable form of the same sections views produces; boat_type gets no schema
     * because apply rejects it.
     */
    static void schema(JsonObject out, Entity entity, RegistryAccess access) {
        if (entity instanceof ContainerEntity container) {
            JsonObject view = new JsonObject();
            view.addProperty("write", "entity.vehicle_container");
            view.addProperty("size", container.getContainerSize());
            view.addProperty("shape", "{slots:[{slot:int,stack:StackCodec|{empty:true}}]}");
            view.addProperty("nbtPath", "Items");
            view.addProperty("slotMin", 0);
            // The upper bound is size minus one, so a 27-slot container advertises 0 to 26, which
            // is the same range apply enforces.
            view.addProperty("slotMax", container.getContainerSize() - 1);
            view.addProperty("stackFormat", "StackCodec; live item/component registries");
            view.addProperty("null", "rejected; empty:true clears a slot");
            out.add("vehicle_container", view);
        }
        if (entity instanceof AbstractMinecart cart) {
            JsonObject view = new JsonObject();
            view.addProperty("write", "entity.minecart_display");
            JsonObject fields = new JsonObject();
            JsonObject state = new JsonObject();
            state.addProperty("type", "BlockState.CODEC");
            state.addProperty("registry", "minecraft:block");
            state.addProperty("nullable", true);
            fields.add("DisplayState", state);
            JsonObject offset = new JsonObject();
            offset.addProperty("type", "int");
            // The full int range is allowed; apply rejects anything fractional or beyond it
            // through exactInt.
            offset.addProperty("min", Integer.MIN_VALUE);
            offset.addProperty("max", Integer.MAX_VALUE);
            // Tells clients which value apply stores as an absent key instead of a number.
            offset.addProperty("default", cart.getDefaultDisplayOffset());
            offset.addProperty("nullable", true);
            fields.add("DisplayOffset", offset);
            JsonObject custom = new JsonObject();
            custom.addProperty("type", "boolean");
            custom.addProperty("readOnly", true);
            custom.addProperty("source", "presence of DisplayState; not a saved NBT key");
            fields.add("CustomDisplayTile", custom);
            view.add("fields", fields);
            view.addProperty("source", "26.1.2 AbstractMinecart save/load; live BlockState.CODEC and StateDefinition");
            out.add("minecart_display", view);
        }
        if (entity instanceof MinecartCommandBlock) {
            JsonObject view = new JsonObject();
            view.addProperty("write", "entity.minecart_command");
            JsonObject fields = new JsonObject();
            JsonObject command = new JsonObject();
            command.addProperty("type", "string");
            command.addProperty("nullable", false);
            fields.add("Command", command);
            JsonObject output = new JsonObject();
            output.addProperty("type", "component or null");
            output.addProperty("readOnly", true);
            fields.add("LastOutput", output);
            view.add("fields", fields);
            view.addProperty("TrackOutput", "existing entity_schema extras; actual saved byte boolean");
            out.add("minecart_command", view);
        }
    }

    /**
     * Checks run before each write, and boat_type is refused before any section is touched; nbt is
     * the pending tag and is modified in place.
     */
    static void apply(Entity source, CompoundTag nbt, JsonObject edit, RegistryAccess access) {
        require(!edit.has("boat_type"), "Boat type is read-only");
        if (edit.has("vehicle_container")) {
            require(source instanceof ContainerEntity, "Target has no vehicle inventory");
            ContainerEntity original = (ContainerEntity) source;
            // Both the live entity's loot table and the pending tag's LootTable key must be
            // absent, so only already generated contents can be edited.
            require(original.getContainerLootTable() == null && !nbt.contains("LootTable"), "Unresolved loot table; open container in game first");
            JsonObject data = edit.getAsJsonObject("vehicle_container");
            // The section must hold exactly one key, slots.
            require(data.size() == 1 && data.has("slots"), "vehicle_container accepts only slots");
            // Edits are applied to a detached copy so the live entity is untouched until the result is verified
            Entity copy = source.getType().create(source.level(), EntitySpawnReason.COMMAND);
            require(copy instanceof ContainerEntity, "Cannot create vehicle inventory copy");
            // The copy is loaded from the pending tag rather than from the live entity, so its
            // starting contents are the ones being edited.
            EntityWorldEdit.load(copy, nbt, access);
            ContainerEntity target = (ContainerEntity) copy;
            HashSet<Integer> seen = new HashSet<>();
            // Snapshot copies are taken before any row is applied, so StackCodec.decode always
            // receives the slot's pre-edit stack even if an earlier row changed the list.
            List<ItemStack> before = target.getItemStacks().stream().map(ItemStack::copy).toList();
            for (JsonElement raw : data.getAsJsonArray("slots")) {
                JsonObject row = raw.getAsJsonObject();
                // A row must have exactly the two keys slot and stack.
                require(row.size() == 2 && row.has("slot") && row.has("stack"), "Slot row accepts only slot and stack");
                JsonElement index = row.get("slot");
                require(index.isJsonPrimitive() && index.getAsJsonPrimitive().isNumber(), "Slot must be integer");
                // Fractions or values outside the int range, such as 1.5 or 3000000000, are
                // rejected.
                int slot = EntityWorldEdit.exactInt(index, "Slot must be integer");
                // Because && short-circuits, seen.add only runs for in-range slots; with 27 slots,
                // slot 27 fails, and a second row for slot 3 fails because add returns false.
                require(slot >= 0 && slot < target.getContainerSize() && seen.add(slot), "Invalid or duplicate vehicle slot");
                JsonObject wire = row.getAsJsonObject("stack");
                ItemStack stack;
                if (wire.has("empty")) {
                    // Only the exact object {empty:true} clears a slot; {empty:false} or any extra
                    // key is refused.
                    require(wire.size() == 1 && wire.get("empty").isJsonPrimitive() && wire.getAsJsonPrimitive("empty").isBoolean() && wire.get("empty").getAsBoolean(), "Empty stack requires {empty:true}");
                    stack = ItemStack.EMPTY;
                } else {
                    stack = StackCodec.decode(wire, access, before.get(slot));
                }
                // && binds tighter than ||, so an empty stack always passes, while a non-empty one
                // must be placeable in that slot and not exceed the container's maximum, e.g. a
                // count of 65 against a maximum of 64 fails.
                require(stack.isEmpty() || target.canPlaceItem(slot, stack) && stack.getCount() <= target.getMaxStackSize(stack),
                    "Stack violates container limits");
                target.getItemStacks().set(slot, stack);
            }
            // Round-trip through save/load to make sure vanilla keeps every slot
            CompoundTag saved = WorldTarget.saveEntity(copy, access);
            Entity verified = source.getType().create(source.level(), EntitySpawnReason.COMMAND);
            EntityWorldEdit.load(verified, saved, access);
            ContainerEntity inventory = (ContainerEntity) verified;
            for (int i = 0; i < target.getContainerSize(); i++) {
                require(StackComparison.matches(target.getItemStacks().get(i), inventory.getItemStacks().get(i), access),
                    "Vanilla did not retain inventory slot " + i);
            }
            // Only Items is taken from the verified save; when the save has no Items key it is
            // removed from nbt so no stale stacks remain.
            if (saved.contains("Items")) nbt.put("Items", saved.get("Items").copy());
            else nbt.remove("Items");
        }
        if (edit.has("minecart_display")) {
            require(source instanceof AbstractMinecart, "Target is not a minecart");
            // Keys are applied in the edit's iteration order, and each one is checked against the
            // two writable names before use.
            for (Map.Entry<String, JsonElement> field : edit.getAsJsonObject("minecart_display").entrySet()) {
                String key = field.getKey();
                JsonElement value = field.getValue();
                require(Set.of("DisplayState", "DisplayOffset").contains(key), "Unknown or read-only display field: " + key);
                // A null value removes the key, so for DisplayState the cart no longer has a
                // custom display block and views reports CustomDisplayTile as false.
                if (value.isJsonNull()) { nbt.remove(key); continue; }
                if (key.equals("DisplayOffset")) {
                    require(value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber(), "Offset must be integer");
                    // Non-integral or out-of-range numbers are rejected here.
                    int offset = EntityWorldEdit.exactInt(value, "Offset must be integer");
                    // The default offset is not stored
                    if (offset == ((AbstractMinecart) source).getDefaultDisplayOffset()) nbt.remove(key);
                    else nbt.putInt(key, offset);
                } else {
                    JsonObject wire = value.getAsJsonObject();
                    // Only Name and Properties may appear; any other key is refused before
                    // parsing.
                    require(Set.of("Name", "Properties").containsAll(wire.keySet()), "Unknown block state field");
                    // The wire form is converted by BlockStateWire.game and parsed with the
                    // registry-aware codec; getOrThrow throws when parsing fails.
                    BlockState state = BlockState.CODEC.parse(access.createSerializationContext(JsonOps.INSTANCE), BlockStateWire.game(wire)).getOrThrow();
                    // The parsed block's registry id must equal the requested Name, so a name that
                    // does not resolve to that exact block is refused.
                    require(BuiltInRegistries.BLOCK.getKey(state.getBlock()).equals(Identifier.parse(wire.get("Name").getAsString())), "Unknown block ID");
                    if (wire.has("Properties")) BlockStateEdit.prepare(state, wire.getAsJsonObject("Properties"));
                    // The state is encoded with the same codec through NBT ops, giving the stored
                    // form the game reads back.
                    nbt.put(key, BlockState.CODEC.encodeStart(access.createSerializationContext(NbtOps.INSTANCE), state).getOrThrow());
                }
            }
        }
        if (edit.has("minecart_command")) {
            require(source instanceof MinecartCommandBlock, "Target is not command block minecart");
            for (Map.Entry<String, JsonElement> field : edit.getAsJsonObject("minecart_command").entrySet()) {
                // Only Command is writable; LastOutput and any other key are refused.
                require(field.getKey().equals("Command"), "Unknown or read-only command field: " + field.getKey());
                JsonElement value = field.getValue();
                // JSON null is not a primitive, so a null Command is rejected instead of clearing
                // the field.
                require(value.isJsonPrimitive() && value.getAsJsonPrimitive().isString(), "Command requires string");
                nbt.putString("Command", value.getAsString());
            }
        }
    }

    /**
     * Takes the tag apply produced and the tag saved afterwards; each display key named in the
     * edit, including ones set to null, must match, and Items is compared as a whole.
     */
    static void verify(CompoundTag requested, CompoundTag saved, JsonObject edit) {
        if (edit.has("minecart_display")) for (String key : edit.getAsJsonObject("minecart_display").keySet())
            require(Objects.equals(requested.get(key), saved.get(key)), "Vanilla did not retain display field: " + key);
        if (edit.has("vehicle_container")) require(Objects.equals(requested.get("Items"), saved.get("Items")), "Vanilla did not retain vehicle inventory");
    }

    /**
     * Throws IllegalArgumentException with the given message whenever the condition is false.
     */
    private static void require(boolean ok, String message) { if (!ok) throw new IllegalArgumentException(message); }
}
