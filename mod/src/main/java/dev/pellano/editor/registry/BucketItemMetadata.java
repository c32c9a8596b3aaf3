/*
 * Adds JSON properties describing the mob carried by a mob bucket item, and leaves other items
 * untouched. The entity type is read reflectively from the single non-static EntityType field of
 * MobBucketItem and written as its registry id. Only the exact MobBucketItem class holding one of
 * seven listed entity types counts as verified. A verified item gets a list of NBT keys with their
 * value types and a list of item component ids. Otherwise both lists are empty and
 * "bucket_fields_verified" is false. A reflection or runtime failure adds "bucket_metadata_error"
 * and logs a diagnostic, and properties already written stay in the output.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.pellano.editor.EditorDiagnostics;
import dev.pellano.editor.EditorI18n;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.MobBucketItem;

/** Describes the editable mob state carried by mob bucket items. */
final class BucketItemMetadata {
    private BucketItemMetadata() {}

    static void append(Item item, JsonObject out) {
        // Only MobBucketItem and its subclasses are described; any other item gets no properties
        // at all.
        if (!(item instanceof MobBucketItem)) return;
        out.addProperty("mob_bucket", true);
        try {
            // The field is chosen by its type, not its name, and exactly one match is required;
            // zero or several matches fail through the catch.
            List<Field> fields = Arrays.stream(MobBucketItem.class.getDeclaredFields())
                    .filter(f -> f.getType() == EntityType.class && !Modifier.isStatic(f.getModifiers()))
                    .toList();
            if (fields.size() != 1) throw new IllegalStateException("MobBucketItem EntityType field is not unique");
            Field field = fields.getFirst();
            // trySetAccessible reports denial as false instead of throwing, so denial becomes an
            // explicit error here.
            if (!field.trySetAccessible()) throw new IllegalStateException("MobBucketItem EntityType field inaccessible");
            EntityType<?> type = (EntityType<?>) field.get(item);
            out.addProperty("bucket_entity", BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
            // Compares by identity with the exact class, so a subclass holding the same entity
            // type still reports false.
            boolean known = item.getClass() == MobBucketItem.class && (type == EntityTypes.COD
                    || type == EntityTypes.SALMON || type == EntityTypes.PUFFERFISH
                    || type == EntityTypes.TROPICAL_FISH || type == EntityTypes.AXOLOTL
                    || type == EntityTypes.TADPOLE || type == EntityTypes.SULFUR_CUBE);
            out.addProperty("bucket_fields_verified", known);
            JsonArray fieldsOut = new JsonArray();
            JsonArray components = new JsonArray();
            if (known) {
                // These keys and PersistenceRequired and Health are listed for every verified
                // type.
                for (String key : List.of("NoAI", "Silent", "NoGravity", "Glowing", "Invulnerable")) add(fieldsOut, key, "boolean");
                add(fieldsOut, "PersistenceRequired", "boolean");
                add(fieldsOut, "Health", "float");
                // The health range is taken from the entity schema.
                out.addProperty("bucket_health_range_source", "entity_schema.health");
                // Axolotl and tadpole use "Age"/"AgeLocked", while the sulfur cube uses lowercase
                // "age"/"age_locked"; "bucket_age_key" tells the reader which spelling applies.
                if (type == EntityTypes.AXOLOTL || type == EntityTypes.TADPOLE) {
                    add(fieldsOut, "Age", "int");
                    add(fieldsOut, "AgeLocked", "boolean");
                    out.addProperty("bucket_age_key", "Age");
                }
                if (type == EntityTypes.AXOLOTL) {
                    add(fieldsOut, "HuntingCooldown", "long");
                    component(components, DataComponents.AXOLOTL_VARIANT);
                }
                if (type == EntityTypes.SULFUR_CUBE) {
                    add(fieldsOut, "age", "int");
                    add(fieldsOut, "age_locked", "boolean");
                    out.addProperty("bucket_age_key", "age");
                    // Health scales with the cube's size, so its ceiling is dynamic.
                    out.addProperty("bucket_health_dynamic", true);
                    out.addProperty("bucket_health_size_ratio", 2.0d);
                }
                if (type == EntityTypes.SALMON) component(components, DataComponents.SALMON_SIZE);
                // Tropical fish get three component ids, axolotl and salmon one each, and the
                // other verified types none.
                if (type == EntityTypes.TROPICAL_FISH) {
                    component(components, DataComponents.TROPICAL_FISH_PATTERN);
                    component(components, DataComponents.TROPICAL_FISH_BASE_COLOR);
                    component(components, DataComponents.TROPICAL_FISH_PATTERN_COLOR);
                }
            }
            out.add("bucket_fields", fieldsOut);
            out.add("bucket_components", components);
            // This text is the same for every bucket item, verified or not.
            out.addProperty("bucket_semantics", "Bucketable.loadDefaultDataFromBucketTag / species.loadFromBucketTag; variants via item components");
        } catch (ReflectiveOperationException | RuntimeException error) {
            out.addProperty("bucket_metadata_error", EditorI18n.tr("cadeditor.message.bucketitemmetadata.284387c450", error.getClass().getSimpleName()));
            EditorDiagnostics.failure("registry.bucket_metadata", BuiltInRegistries.ITEM.getKey(item).toString(), error);
        }
    }

    /**
     * Appends one object of the form {"key": key, "type": type}.
     */
    private static void add(JsonArray list, String key, String type) {
        JsonObject field = new JsonObject();
        field.addProperty("key", key);
        field.addProperty("type", type);
        list.add(field);
    }

    /**
     * Appends the component's registry id as a plain string.
     */
    private static void component(JsonArray list, DataComponentType<?> type) {
        list.add(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString());
    }
}
