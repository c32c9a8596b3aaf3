/*
 * Separates entity NBT that changes by itself during play from what a user edits. stable builds a
 * comparison copy with volatile keys removed and with age, effect durations and default attributes
 * reduced to coarse forms, recursing into wrapped data and passengers. rebase builds the tag to
 * write by starting from the requested tag and taking volatile values from the current live tag,
 * and it fails when a non-undo edit changed a protected key. Player tags are handed to
 * PlayerWorldEdit for both operations.
 */
package dev.pellano.editor.world;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorSessions;

import java.util.Objects;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

public final class EntityVolatile {
private EntityVolatile() {}
    // Keys that change on their own while the entity is live
    public static final Set<String> CURRENT = Set.of(
        "Pos","Motion","Rotation","Air","Fire","OnGround","fall_distance","FallDistance","PortalCooldown",
        "HurtTime","DeathTime","HurtByTimestamp","Brain","FallFlying","current_impulse_context_reset_grace_time",
        "current_explosion_impact_pos","last_hurt_by_player","last_hurt_by_player_memory_time",
        "last_hurt_by_mob","ForcedAge","InWaterTime","DrownedConversionTime","Spigot.ticksLived");

    /**
     * A tag counts as entity data only when both UUID and Pos are present.
     */
    public static boolean entity(CompoundTag nbt) { return nbt.contains("UUID") && nbt.contains("Pos"); }

    // Strips and normalizes volatile data so two snapshots of the same entity compare equal
    public static CompoundTag stable(CompoundTag nbt) {
        // A wrapper holding cad_entity_nbt is normalized only in that inner tag; the wrapper's
        // other keys are kept unchanged.
        if (nbt.get("cad_entity_nbt") instanceof CompoundTag data) {
            CompoundTag result = nbt.copy();
            result.put("cad_entity_nbt", stable(data));
            return result;
        }
        // A tag that is not entity data is returned as the same instance, not a copy.
        if (!entity(nbt)) return nbt;
        CompoundTag result = nbt.copy();
        CURRENT.forEach(result::remove);
        if (result.contains("cad_player")) return PlayerWorldEdit.stable(result);
        // Age is reduced to its sign class: -24000 and -100 both become -1, and 0 or any positive
        // value becomes 0.
        if (result.get("Age") instanceof NumericTag age) result.putInt("Age", age.intValue() < 0 ? -1 : 0);
        // Effect entries inside the copied list are rewritten in place.
        if (result.get("active_effects") instanceof ListTag effects) effects.forEach(EntityVolatile::stableEffect);
        normalizeDefaultAttributes(result);
        if (result.get("Passengers") instanceof ListTag passengers) for (int i = 0; i < passengers.size(); i++)
            if (passengers.get(i) instanceof CompoundTag child) passengers.set(i, stable(child));
        return result;
    }

    // Applies the requested edit on top of the current live state, keeping live values for untouched volatile data
    public static CompoundTag rebase(CompoundTag baseline, CompoundTag requested, CompoundTag current, boolean undo) {
        if (current.contains("cad_player")) return PlayerWorldEdit.rebase(baseline, requested, current, undo);
        if (!undo) {
            WorldNbt.protect(baseline, requested, true);
            // The protection check is skipped on undo; Motion is exempt because an edited Motion
            // is kept in the result.
            for (String key : CURRENT) if (!key.equals("Motion")
                    && !Objects.equals(baseline.get(key), requested.get(key)))
                EditorSessions.fail("protected_field", EditorI18n.tr("cadeditor.message.entityvolatile.b663042ca1", key));
        }
        CompoundTag result = requested.copy();
        // For each volatile key the live value replaces the requested one, except Motion when the
        // edit changed it; copy removes the key when the live tag lacks it.
        for (String key : CURRENT) { if (key.equals("Motion") && !Objects.equals(baseline.get(key), requested.get(key))) continue; copy(current, result, key); }
        // Passengers always come from the live tag, so requested passenger data is never written.
        copy(current, result, "Passengers");
        // Age and, outside undo, attributes follow the live tag only when the edit left them equal
        // to the baseline.
        if (Objects.equals(baseline.get("Age"), requested.get("Age"))) copy(current, result, "Age");
        if (!undo && Objects.equals(baseline.get("attributes"), requested.get("attributes"))) {
            copy(current, result, "attributes");
        }
        // For each requested effect whose id appears in both the baseline and the live list,
        // mergeEffect decides which duration to keep.
        if (result.get("active_effects") instanceof ListTag edits
                && baseline.get("active_effects") instanceof ListTag base
                && current.get("active_effects") instanceof ListTag live) for (int i = 0; i < edits.size(); i++)
            if (edits.get(i) instanceof CompoundTag edit) for (Tag raw : base)
                if (raw instanceof CompoundTag old && Objects.equals(edit.get("id"), old.get("id")))
                    for (Tag t : live) if (t instanceof CompoundTag now && Objects.equals(old.get("id"), now.get("id")))
                        mergeEffect(edit, old, now, undo);
        return result;
    }

    private static void stableEffect(Tag tag) {
        if (tag instanceof CompoundTag effect) {
            // Duration is reduced to its sign, so 600 becomes 1, 0 stays 0 and -5 becomes -1,
            // letting a ticking effect compare equal across snapshots.
            if (effect.get("duration") instanceof NumericTag duration) effect.putInt("duration", Integer.signum(duration.intValue()));
            if (effect.contains("hidden_effect")) stableEffect(effect.get("hidden_effect"));
        }
    }
    // Drops attribute rows that only repeat the entity type's default base value
    private static void normalizeDefaultAttributes(CompoundTag tag) {
        if (!(tag.get("attributes") instanceof ListTag attributes)) return;
        Identifier id = Identifier.tryParse(tag.getString("id").orElse(""));
        if (id == null) return;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        if (type == null || !DefaultAttributes.hasSupplier(type)) return;
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        attributes.removeIf(raw -> {
            // Rows carrying keys beyond id, base and modifiers, or lacking a parsable id or
            // numeric base, are kept.
            if (!(raw instanceof CompoundTag row) || !Set.of("id", "base", "modifiers").containsAll(row.keySet())) return false;
            Identifier key = Identifier.tryParse(row.getString("id").orElse(""));
            if (key == null || !(row.get("base") instanceof NumericTag base)) return false;
            Holder.Reference<Attribute> attribute = BuiltInRegistries.ATTRIBUTE.get(key).orElse(null);
            if (attribute == null || !supplier.hasAttribute(attribute)
                    || Double.compare(base.doubleValue(), supplier.getBaseValue(attribute)) != 0) return false;
            return !row.contains("modifiers")
                || row.get("modifiers") instanceof ListTag modifiers && modifiers.isEmpty();
        });
    }
    private static void mergeEffect(CompoundTag edit, CompoundTag base, CompoundTag live, boolean undo) {
        // When the edit left duration as it was in the baseline, the live remaining time is used
        // so the effect is not rolled back; nested hidden effects follow the same rule.
        if (Objects.equals(edit.get("duration"), base.get("duration"))) copy(live, edit, "duration");
        if (edit.get("hidden_effect") instanceof CompoundTag e && base.get("hidden_effect") instanceof CompoundTag b
            && live.get("hidden_effect") instanceof CompoundTag l) mergeEffect(e, b, l, undo);
    }
    private static void copy(CompoundTag from, CompoundTag to, String key) {
        // A key missing from the source is removed from the target instead of being left as it
        // was.
        if (from.contains(key)) to.put(key, from.get(key).copy()); else to.remove(key);
    }
}
