/*
 * Adds horse-specific support to the entity editor. views reports live horse state (tame, temper,
 * owner, online players, saddle and body equipment choices) and, for chested horses, the chest
 * flag, capacity and stored items; schema describes the editable fields. apply writes a horse or
 * chested edit into an NBT tag only, and for chested horses it loads the result into a fresh
 * detached horse to check item slots against the inventory size that tag produces. verify loads
 * the prepared tag into another fresh copy and saves it back, failing if a horse field did not
 * survive or differs from what was requested. supports names the two edit keys handled here.
 */
package dev.pellano.editor.world;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.pellano.editor.StackCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.equine.AbstractChestedHorse;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

final class EntityViewsHorse {
    private EntityViewsHorse() {}

    static boolean supports(String key) { return key.equals("horse") || key.equals("chested"); }

    /**
     * Non-horses add nothing. Stored items come from the saved tag, not the live inventory. With
     * no server the players list is empty and available is false, which tells that case apart from
     * a server with no one online.
     */
    static void views(JsonObject out, Entity entity, CompoundTag saved, RegistryAccess access) {
        if (entity instanceof AbstractHorse horse) {
            JsonObject view = new JsonObject();
            view.addProperty("Tame", horse.isTamed());
            view.addProperty("Temper", horse.getTemper());
            var owner = horse.getOwnerReference();
            view.add("Owner", owner == null ? JsonNull.INSTANCE : new JsonPrimitive(owner.getUUID().toString()));
            JsonArray players = new JsonArray();
            var server = entity.level().getServer();
            if (server != null) for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                JsonObject row = new JsonObject();
                row.addProperty("uuid", player.getStringUUID());
                row.addProperty("name", player.getName().getString());
                players.add(row);
            }
            view.add("players", players);
            view.addProperty("available", server != null);
            view.add("equipment", equipment(horse));
            out.add("horse", view);
            if (horse instanceof AbstractChestedHorse chest) {
                JsonObject storage = new JsonObject();
                storage.addProperty("ChestedHorse", chest.hasChest());
                storage.addProperty("capacity", chest.getInventorySize());
                JsonArray items = new JsonArray();
                for (ItemStackWithSlot item : items(saved, access)) {
                    JsonObject row = new JsonObject();
                    row.addProperty("slot", item.slot());
                    row.add("stack", EntityWorldEdit.stack(item.stack(), access));
                    items.add(row);
                }
                storage.add("Items", items);
                out.add("chested", storage);
            }
        }
    }

    /**
     * For the saddle and body slots, options lists every registered item whose default stack the
     * horse accepts in that slot, found by scanning the whole item registry on each call; canHold
     * reports whether the horse can use the slot at all.
     */
    private static JsonArray equipment(AbstractHorse horse) {
        JsonArray rows = new JsonArray();
        for (EquipmentSlot slot : List.of(EquipmentSlot.SADDLE, EquipmentSlot.BODY)) {
            JsonObject row = new JsonObject();
            row.addProperty("slot", slot.getSerializedName());
            row.addProperty("nbtPath", "equipment." + slot.getSerializedName());
            row.addProperty("canHold", horse.canUseSlot(slot));
            JsonArray options = new JsonArray();
            BuiltInRegistries.ITEM.stream().filter(item -> horse.isEquippableInSlot(item.getDefaultInstance(), slot))
                .forEach(item -> options.add(BuiltInRegistries.ITEM.getKey(item).toString()));
            row.add("options", options);
            row.addProperty("allowManual", true);
            rows.add(row);
        }
        return rows;
    }

    /**
     * Each field is described by type, nbtPath and nullable, and only Owner is nullable. Temper is
     * given the full int range, matching what integer accepts in apply.
     */
    static void schema(JsonObject out, Entity entity, RegistryAccess access) {
        if (!(entity instanceof AbstractHorse)) {
            return;
        }
        JsonObject section = new JsonObject();
        section.addProperty("write", "entity.horse");
        JsonObject fields = new JsonObject();
        fields.add("Tame", field("boolean", "Tame", false));
        JsonObject temper = field("int", "Temper", false);
        temper.addProperty("min", Integer.MIN_VALUE);
        temper.addProperty("max", Integer.MAX_VALUE);
        fields.add("Temper", temper);
        JsonObject owner = field("UUID string", "Owner", true);
        owner.addProperty("codec", "EntityReference.codec()");
        owner.addProperty("candidates", "world.views.horse.players; live PlayerList; unchanged offline owner allowed");
        owner.addProperty("null", "clear owner; Tame remains independently editable");
        fields.add("Owner", owner);
        section.add("fields", fields);
        section.addProperty("equipment", "entity.equipment; world.views.horse.equipment provides live canHold/options for saddle/body");
        out.add("horse", section);
        if (entity instanceof AbstractChestedHorse) {
            JsonObject chest = new JsonObject();
            chest.addProperty("write", "entity.chested");
            JsonObject storage = new JsonObject();
            storage.add("ChestedHorse", field("boolean", "ChestedHorse", false));
            JsonObject items = field("array of {slot:int,stack:StackCodec}", "Items", false);
            items.addProperty("replacement", true);
            items.addProperty("slotRange", "0 <= slot < detached horse.getInventorySize() after Strength/ChestedHorse load");
            items.addProperty("codec", "ItemStackWithSlot.CODEC");
            items.addProperty("registry", "minecraft:item");
            storage.add("Items", items);
            chest.add("fields", storage);
            out.add("chested", chest);
        }
    }

    private static JsonObject field(String type, String path, boolean nullable) {
        JsonObject field = new JsonObject();
        field.addProperty("type", type);
        field.addProperty("nbtPath", path);
        field.addProperty("nullable", nullable);
        return field;
    }

    /**
     * Edits go into nbt only; source is read for its type, current owner and level. Key sets are
     * checked before a block's fields are written, so one unknown key refuses that whole block.
     * The horse block is written before chested is checked, though, so a chested failure leaves
     * the horse changes already in nbt.
     */
    static void apply(Entity source, CompoundTag nbt, JsonObject edit, Level level, RegistryAccess access) {
        if (edit.has("horse")) {
            require(source instanceof AbstractHorse, "horse requires AbstractHorse");
            JsonObject data = edit.getAsJsonObject("horse");
            require(Set.of("Tame", "Temper", "Owner").containsAll(data.keySet()), "Unknown horse field");
            if (data.has("Tame")) nbt.putBoolean("Tame", bool(data.get("Tame")));
            if (data.has("Temper")) nbt.putInt("Temper", integer(data.get("Temper")));
            if (data.has("Owner")) {
                var value = data.get("Owner");
                // null removes Owner entirely; Tame is left as it was.
                if (value.isJsonNull()) {
                    nbt.remove("Owner");
                } else {
                    require(value.isJsonPrimitive() && value.getAsJsonPrimitive().isString(), "Owner requires UUID string or null");
                    UUID id = UUID.fromString(value.getAsString());
                    // UUID.fromString also accepts short forms, so the value is printed back and
                    // compared ignoring case: 1-2-3-4-5 parses but prints as
                    // 00000001-0002-0003-0004-000000000005 and is refused.
                    require(id.toString().equalsIgnoreCase(value.getAsString()), "Owner requires canonical UUID");
                    var current = ((AbstractHorse) source).getOwnerReference();
                    var server = level.getServer();
                    // The current owner may stay even when offline; a new owner must be online.
                    require(current != null && current.getUUID().equals(id) || server != null && server.getPlayerList().getPlayer(id) != null, "New owner must be an online player");
                    nbt.put("Owner", EntityReference.codec().encodeStart(access.createSerializationContext(NbtOps.INSTANCE), EntityReference.of(id)).getOrThrow());
                }
            }
        }
        if (edit.has("chested")) {
            require(source instanceof AbstractChestedHorse, "chested requires AbstractChestedHorse");
            JsonObject data = edit.getAsJsonObject("chested");
            require(Set.of("ChestedHorse", "Items").containsAll(data.keySet()), "Unknown chested field");
            if (data.has("ChestedHorse")) nbt.putBoolean("ChestedHorse", bool(data.get("ChestedHorse")));
            if (data.has("Items")) {
                require(data.get("Items").isJsonArray(), "Items requires an array");
                // prior maps each slot to the stack now stored in nbt and gives StackCodec.decode
                // the base stack for that slot's row.
                HashMap<Integer, ItemStack> prior = new HashMap<>();
                items(nbt, access).forEach(entry -> prior.put(entry.slot(), entry.stack()));
                // Items replaces the whole list, so slots not listed are cleared and an empty
                // stack is refused rather than meaning clear. The TreeMap writes rows in slot
                // order whatever the request order: rows for slots 5 then 2 are written as 2, 5.
                TreeMap<Integer, ItemStackWithSlot> rows = new TreeMap<>();
                for (var raw : data.getAsJsonArray("Items")) {
                    JsonObject row = raw.getAsJsonObject();
                    require(row.keySet().equals(Set.of("slot", "stack")), "Items row requires slot and stack only");
                    int slot = integer(row.get("slot"));
                    // Only the lower bound is checked here; the upper bound depends on inventory
                    // size and is checked by the probe below.
                    require(slot >= 0 && !rows.containsKey(slot), "Negative or duplicate container slot");
                    ItemStack stack = StackCodec.decode(row.getAsJsonObject("stack"), access, prior.getOrDefault(slot, ItemStack.EMPTY));
                    require(!stack.isEmpty(), "Items uses nonempty stacks; omit a slot to clear it");
                    rows.put(slot, new ItemStackWithSlot(slot, stack));
                }
                nbt.put("Items", ItemStackWithSlot.CODEC.listOf().encodeStart(access.createSerializationContext(NbtOps.INSTANCE),
                    new ArrayList<>(rows.values())).getOrThrow());
            }
        }
        // Runs for every chested horse whatever the edit held, so the Items list in nbt is checked
        // against the inventory size that nbt's own values produce.
        if (source instanceof AbstractChestedHorse) {
            // Load into a detached copy to check items against the resulting inventory size.
            var probe = (AbstractChestedHorse) source.getType().create(level, EntitySpawnReason.COMMAND);
            require(probe != null, "Horse factory unavailable");
            EntityWorldEdit.load(probe, nbt, access);
            for (ItemStackWithSlot item : items(nbt, access)) {
                // An item fails if its slot is at or above the inventory size, and any item at all
                // fails when the loaded probe has no chest.
                require(probe.hasChest() && item.isValidInContainer(probe.getInventorySize()), "Items slot exceeds current horse inventory capacity");
            }
            // Without a chest the Items key is dropped; with one, an empty list is written when
            // absent, so a chested horse's tag always carries Items.
            if (!probe.hasChest()) nbt.remove("Items"); else if (!nbt.contains("Items")) nbt.put("Items", new ListTag());
        }
    }

    /**
     * Returns the stack unchanged. For horses a nonempty stack must be equippable in the slot,
     * while an empty stack always passes so a slot can be cleared.
     */
    static ItemStack equipment(LivingEntity living, EquipmentSlot slot, ItemStack stack) {
        if (living instanceof AbstractHorse && !stack.isEmpty()) {
            require(living.isEquippableInSlot(stack, slot), "Item is not equippable in horse slot: " + slot.getSerializedName());
        }
        return stack;
    }

    /**
     * prepared is reloaded into a fresh copy and saved. Each listed key must read the same in
     * prepared and in that save, and every key except equipment must also match requested. A key
     * absent from both passes, since Objects.equals treats two nulls as equal.
     */
    static void verify(Entity source, CompoundTag requested, CompoundTag prepared, RegistryAccess access) {
        if (!(source instanceof AbstractHorse)) {
            return;
        }
        Entity copy = source.getType().create(source.level(), EntitySpawnReason.COMMAND);
        require(copy != null, "Horse factory unavailable");
        EntityWorldEdit.load(copy, prepared, access);
        CompoundTag saved = WorldTarget.saveEntity(copy, access);
        for (String key : List.of("equipment", "Tame", "Temper", "Owner", "ChestedHorse", "Items")) {
            require(Objects.equals(prepared.get(key), saved.get(key)), "Vanilla did not retain horse field: " + key);
            if (!key.equals("equipment")) require(Objects.equals(requested.get(key), prepared.get(key)), "Vanilla did not retain requested horse field: " + key);
        }
    }

    /**
     * A missing Items key gives an empty list; a present list that does not decode throws from
     * getOrThrow.
     */
    private static List<ItemStackWithSlot> items(CompoundTag nbt, RegistryAccess access) {
        return nbt.contains("Items") ? ItemStackWithSlot.CODEC.listOf().parse(access.createSerializationContext(NbtOps.INSTANCE),
            nbt.get("Items")).getOrThrow() : List.of();
    }
    /**
     * Only JSON booleans pass; the string "true" is refused.
     */
    private static boolean bool(JsonElement value) { require(value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean(), "Field requires boolean"); return value.getAsBoolean(); }
    /**
     * Fractions or values outside the int range, such as 1.5 or 2147483648, are rejected like any
     * other non-integer.
     */
    private static int integer(JsonElement value) { require(value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber(), "Field requires integer"); return EntityWorldEdit.exactInt(value, "Field requires integer"); }
    private static void require(boolean ok, String message) { if (!ok) throw new IllegalArgumentException(message); }
}
