/*
 * Turns an SNBT mob snapshot into a normalized, summarized vault entry. validate runs a byte-size
 * cap, a bracket-depth pre-scan and a full parse in that order, then canonicalizes the "id",
 * removes every key in strippedFields, and builds a JSON summary from the remaining tag using the
 * small tag-inspection helpers at the end. Failures surface as VaultStore.Failure with a code. The
 * result record bundles the rewritten SNBT, the id, a display name, the summary and the lists of
 * removed keys and warnings.
 */
package dev.pellano.editor.vault;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.world.EntityVolatile;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;

/** Validates and normalizes mob snapshots stored in the vault. */
public final class VaultEntities {
    private VaultEntities() {}

    /**
     * snbt is the tag after id normalization and stripping, not the caller's input; stripped lists
     * removed keys in the set's sorted order.
     */
    public record Validated(String snbt, String id, String name, JsonObject summary, JsonArray stripped,
                            JsonArray warnings) {}

    /**
     * Rebuilt on every call as a sorted union of EntityVolatile.CURRENT and the fixed keys, so
     * validate strips them in alphabetical order, and the returned view cannot be modified.
     */
    public static Set<String> strippedFields() {
        TreeSet<String> stripped = new TreeSet<>(EntityVolatile.CURRENT);
        stripped.addAll(Set.of("UUID", "UUIDMost", "UUIDLeast", "Dimension", "Passengers", "Leash"));
        stripped.add("Team");
        return Collections.unmodifiableSet(stripped);
    }
    public static Validated validate(String snbt) {
        // Measured in UTF-8 bytes, not chars: the cap is 8,388,608 bytes (8 × 1024 × 1024), so
        // multi-byte text reaches it with fewer characters.
        if (snbt.getBytes(StandardCharsets.UTF_8).length > 8388608) {
            throw new VaultStore.Failure("ENTRY_TOO_LARGE", EditorI18n.tr("cadeditor.message.vaultentities.mob_snbt_up_8_mib"));
        }
        // Reject overly nested input before handing it to the parser.
        int depth = 0;
        // quote holds the active quote character, or 0 outside a string; brackets inside quoted
        // strings are ignored, e.g. {a:"[[["} reaches depth 1 only.
        char quote = 0;
        boolean escaped = false;
        for (char ch : snbt.toCharArray()) {
            if (quote != 0) {
                // A backslash escapes only inside quotes, so an escaped quote such as \" does not
                // end the string.
                if (escaped) {
                    escaped = false;
                } else if (ch == '\\') {
                    escaped = true;
                } else if (ch == quote) {
                    quote = 0;
                }
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
            } else if (ch == '{' || ch == '[') {
                // depth counts currently open brackets, so the 97th unclosed { or [ fails, while
                // many sibling compounds at shallow depth do not.
                if (++depth > 96) {
                    throw new VaultStore.Failure("INVALID_ENTITY", EditorI18n.tr("cadeditor.message.vaultentities.snbt_overset"));
                }
            } else if (ch == '}' || ch == ']') {
                --depth;
            }
        }
        final CompoundTag tag;
        try {
            Tag parsed = TagParser.create(NbtOps.INSTANCE).parseFully(snbt);
            // Thrown inside the try so the catch below rewraps it, together with parser errors, as
            // INVALID_ENTITY.
            if (!(parsed instanceof CompoundTag compound)) {
                throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.vaultentities.must_composite_label"));
            }
            tag = compound;
        } catch (Exception invalid) {
            throw new VaultStore.Failure("INVALID_ENTITY", EditorI18n.tr("cadeditor.message.vaultentities.mob_snbt_invalid", VaultStore.reason(invalid)));
        }
        String id = tag.getString("id").orElse("");
        // A missing or non-string id comes back as "" and is rejected here along with ids
        // Identifier cannot parse.
        if (id.isEmpty() || Identifier.tryParse(id) == null) {
            throw new VaultStore.Failure("INVALID_ENTITY_ID", EditorI18n.tr("cadeditor.message.vaultentities.mob_must_contain_valid_string"));
        }
        // Writes the canonical id back into the tag, e.g. "zombie" becomes "minecraft:zombie", so
        // the summary, registry lookup and returned SNBT all agree.
        id = Identifier.parse(id).toString();
        tag.putString("id", id);

        JsonArray stripped = new JsonArray();
        JsonArray warnings = new JsonArray();
        // Only keys actually present are reported in stripped; removing Passengers also adds the
        // PASSENGERS_DROPPED warning, since the nested entities go with it.
        for (String field : strippedFields()) {
            if (tag.contains(field)) {
                tag.remove(field);
                stripped.add(field);
                if (field.equals("Passengers")) {
                    warnings.add("PASSENGERS_DROPPED");
                }
            }
        }

        JsonObject summary = new JsonObject();
        summary.addProperty("id", id);
        summary.addProperty("hasCustomName", tag.contains("CustomName") || tag.contains("custom_name"));
        // Accepts either convention: a negative Age such as -24000, or any nonzero IsBaby or Baby
        // number; a non-numeric value counts as absent.
        summary.addProperty("baby", negative(tag.get("Age")) || positive(tag.get("IsBaby")) || positive(tag.get("Baby")));
        int equipment = 0;
        // Counts slots of the newer equipment compound holding a non-air id, then adds the non-air
        // entries of the ArmorItems and HandItems lists; a tag holding both forms sums them.
        if (tag.get("equipment") instanceof CompoundTag equippedSlots) {
            for (String slot : equippedSlots.keySet()) {
                if (nonempty(equippedSlots.get(slot))) {
                    equipment++;
                }
            }
        }
        equipment += items(tag.get("ArmorItems")) + items(tag.get("HandItems"));
        summary.addProperty("equipmentCount", equipment);
        // count reads the newer key first and falls back to the legacy key only when the newer one
        // is not a list.
        summary.addProperty("attributeCount", count(tag, "attributes", "Attributes"));
        summary.addProperty("effectCount", count(tag, "active_effects", "ActiveEffects"));

        // Ids missing from the entity registry are still accepted; their name falls back to the id
        // string.
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(id)).orElse(null);
        String name = type == null ? id : type.getDescription().getString();
        return new Validated(tag.toString(), id, name, summary, stripped, warnings);
    }

    /**
     * Expects an id that Identifier can parse, such as the id returned in Validated.
     */
    public static boolean registered(String id) {
        return BuiltInRegistries.ENTITY_TYPE.containsKey(Identifier.parse(id));
    }

    private static boolean positive(net.minecraft.nbt.Tag tag) {
        // Any nonzero number, negative included, counts as true.
        return tag instanceof NumericTag number && number.doubleValue() != 0.0;
    }

    private static boolean negative(net.minecraft.nbt.Tag tag) {
        return tag instanceof NumericTag number && number.doubleValue() < 0.0;
    }

    private static int count(CompoundTag tag, String key, String legacy) {
        if (tag.get(key) instanceof ListTag list) {
            return list.size();
        }
        return tag.get(legacy) instanceof ListTag legacyList ? legacyList.size() : 0;
    }

    private static boolean nonempty(net.minecraft.nbt.Tag tag) {
        // Only a compound with a string id other than "minecraft:air" counts as an item; an empty
        // compound or one without an id does not.
        return tag instanceof CompoundTag compound
                && compound.getString("id").filter(id -> !id.equals("minecraft:air")).isPresent();
    }

    /**
     * Non-list values yield 0, so an absent legacy list adds nothing.
     */
    private static int items(net.minecraft.nbt.Tag tag) {
        int count = 0;
        if (tag instanceof ListTag list) {
            for (net.minecraft.nbt.Tag value : list) {
                if (nonempty(value)) {
                    count++;
                }
            }
        }
        return count;
    }
}
