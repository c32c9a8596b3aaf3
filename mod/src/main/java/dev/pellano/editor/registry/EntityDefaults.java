/*
 * Builds JSON descriptions of entity types for the editor from the game's built-in registries.
 * describe combines the base attributes with spawn eggs and, when a live instance is supplied, its
 * usable equipment slots, component-backed variants and sounds. slotGroups stands apart and lists
 * which slots each equipment slot group covers. Reflection and codec failures are kept to the
 * affected entry and don't fail the whole description.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.lang.reflect.Method;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.SpawnEggItem;

/**
 * Entity-type facts read from the live client registries: attribute bases, equipment
 * groups/slots, default variant components, spawn eggs and sounds.
 */
public final class EntityDefaults {
    private EntityDefaults() {}

    public static JsonObject attributes(EntityType<?> type) {
        // Players get a freshly built supplier from Player.createAttributes, and other types use
        // their registered default supplier. Types with neither produce an empty object.
        AttributeSupplier supplier = type == EntityTypes.PLAYER ? Player.createAttributes().build()
            : DefaultAttributes.hasSupplier(type) ? DefaultAttributes.getSupplier(type) : null;
        JsonObject result = new JsonObject();
        if (supplier != null) {
            // Walks every registered attribute and keeps those the supplier defines, keyed by
            // identifier and mapped to the base value.
            BuiltInRegistries.ATTRIBUTE.listElements().forEach(attribute -> {
                if (supplier.hasAttribute(attribute))
                    result.addProperty(attribute.key().identifier().toString(), supplier.getBaseValue(attribute));
            });
        }
        return result;
    }

    public static JsonArray slotGroups() {
        JsonArray result = new JsonArray();
        for (var group : EquipmentSlotGroup.values()) {
            JsonObject row = new JsonObject(); row.addProperty("id", group.getSerializedName());
            JsonArray slots = new JsonArray();
            // A slot is listed under every group whose test matches it, so one slot can appear in
            // several groups.
            for (var slot : EquipmentSlot.values()) if (group.test(slot)) slots.add(slot.getSerializedName());
            row.add("slots", slots); result.add(row);
        }
        return result;
    }

    public static JsonObject describe(EntityType<?> type, Entity instance,
                                      HolderLookup.Provider registries) {
        JsonObject row = new JsonObject();
        row.addProperty("id", BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
        row.addProperty("name", type.getDescription().getString());
        row.add("attributes", attributes(type));
        JsonArray spawnEggs = new JsonArray();
        // Scans every item and lists each spawn egg whose default stack spawns this type, so a
        // type may have several eggs or none.
        BuiltInRegistries.ITEM.forEach(item -> {
            if (item instanceof SpawnEggItem && SpawnEggItem.getType(item.getDefaultInstance()) == type)
                spawnEggs.add(BuiltInRegistries.ITEM.getKey(item).toString());
        });
        row.add("spawn_eggs", spawnEggs);
        JsonArray equipment = new JsonArray();
        // Equipment slots are listed only for a living instance; otherwise the array stays empty.
        if (instance instanceof LivingEntity living) {
            for (var slot : EquipmentSlot.values()) {
                if (living.canUseSlot(slot)) equipment.add(slot.getSerializedName());
            }
        }
        row.add("equipment_slots", equipment);
        JsonArray variantSources = new JsonArray();
        // Variant sources need a live instance; every registered component type is tried on it.
        if (instance != null) BuiltInRegistries.DATA_COMPONENT_TYPE.forEach(component ->
            addSource(instance, component, registries, variantSources));
        row.add("variant_sources", variantSources);
        addSounds(row, instance);
        return row;
    }

    /** Reads the entity's protected sound getters reflectively; any failure leaves the sounds out. */
    static void addSounds(JsonObject row, Entity instance) {
        // "sounds" is added only after all three lookups succeed, so any exception leaves the row
        // without it.
        if (instance == null) return;
        try {
            JsonObject sounds = new JsonObject();
            sounds.addProperty("ambient", instance instanceof Mob
                ? soundId(Mob.class.getDeclaredMethod("getAmbientSound"), instance) : null);
            sounds.addProperty("hurt", instance instanceof LivingEntity
                ? soundId(LivingEntity.class.getDeclaredMethod("getHurtSound", DamageSource.class),
                    instance, instance.level().damageSources().generic()) : null);
            sounds.addProperty("death", instance instanceof LivingEntity
                ? soundId(LivingEntity.class.getDeclaredMethod("getDeathSound"), instance) : null);
            row.add("sounds", sounds);
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
    }

    private static String soundId(Method method, Entity instance, Object... arguments)
            throws ReflectiveOperationException {
        // setAccessible is needed because these getters are protected.
        method.setAccessible(true);
        var sound = (SoundEvent) method.invoke(instance, arguments);
        // A null or unregistered sound gives a null id, written as JSON null.
        var key = sound == null ? null : BuiltInRegistries.SOUND_EVENT.getKey(sound);
        return key == null ? null : key.toString();
    }

    private static <T> void addSource(Entity instance, DataComponentType<T> component,
                                      HolderLookup.Provider registries, JsonArray target) {
        T value = instance.get(component);
        if (value == null || component.codec() == null) return;
        // Only registry holders and enum values count as variant sources; other component values
        // are skipped.
        if (!(value instanceof Holder<?>) && !(value instanceof Enum<?>)) return;
        JsonObject row = new JsonObject();
        row.addProperty("component", BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(component).toString());
        try {
            // Encoding goes through a registry-aware serialization context, so values that refer
            // to registry entries can be written out.
            row.add("default", component.codec().encodeStart(
                registries.createSerializationContext(JsonOps.INSTANCE), value).getOrThrow());
            if (value instanceof Holder<?> holder) {
                // A holder with no registry key is left out of the result entirely.
                if (holder.unwrapKey().isEmpty()) return;
                row.addProperty("registry", holder.unwrapKey().orElseThrow().registry().toString());
            } else if (value instanceof Enum<?> enumeration) {
                JsonArray values = new JsonArray();
                // Every constant of the enum is encoded, giving the editor the full set of
                // choices; the cast relies on the component's codec accepting its own enum's
                // constants.
                for (Object option : enumeration.getDeclaringClass().getEnumConstants()) {
                    @SuppressWarnings("unchecked") T typed = (T) option;
                    values.add(component.codec().encodeStart(
                        registries.createSerializationContext(JsonOps.INSTANCE), typed).getOrThrow());
                }
                row.add("values", values);
            }
            target.add(row);
        } catch (RuntimeException error) {
            row.addProperty("error", error.toString());
            target.add(row);
        }
    }
}
