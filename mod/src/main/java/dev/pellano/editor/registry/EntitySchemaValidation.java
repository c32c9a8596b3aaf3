/*
 * Checks editor-supplied entity NBT before it is accepted, either directly or as found in an item
 * stack's entity data or in spawner block-entity data. Per-level entity schemas are built on
 * demand and cached. validate checks the id, declared variant values, common flags, attribute and
 * effect lists, then loads and re-saves the entity and requires variants, flags and equipment to
 * survive that round trip, recursing into passengers. Every rejection is an
 * IllegalArgumentException carrying a translated message. The cache is shared by all callers and
 * guarded by the synchronized methods.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import dev.pellano.editor.EditorI18n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class EntitySchemaValidation {
    private EntitySchemaValidation() {
    }

    /**
     * Outer map is weak on the Level key, so a level's schemas can be dropped once nothing else
     * holds that level. The inner map is keyed by the entity id string exactly as passed in. It is
     * only read or written inside the synchronized schema and invalidate.
     */
    private static final Map<Level, Map<String, JsonObject>> CACHE = new WeakHashMap<>();

    /**
     * Drops every level's schemas, so each later schema call rebuilds through
     * EntitySchema.describe.
     */
    public static synchronized void invalidate() {
        CACHE.clear();
    }

    /**
     * Builds a schema once per level and id pair. An unregistered id throws inside
     * computeIfAbsent, so nothing is stored for it. The result is deep-copied, so callers that
     * edit the returned JsonObject never alter the cached one.
     */
    public static synchronized JsonObject schema(String id, Level level) {
        return CACHE.computeIfAbsent(level, key -> new HashMap<>()).computeIfAbsent(id, key -> {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(key)).orElseThrow(() -> new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityregistrychannel.2651a3c80a", key)));
            return EntitySchema.describe(type, level, level.registryAccess());
        }).deepCopy();
    }

    /**
     * Entity data is rebuilt with its id taken from the component's type, so validate always sees
     * a registry key. Block data is scanned only for mob spawners and trial spawners; any other
     * block entity type, or no block data, ends the method.
     */
    public static void validateStack(ItemStack stack, Level level) {
        var entity = stack.get(DataComponents.ENTITY_DATA);
        if (entity != null) {
            CompoundTag tag = entity.copyTagWithoutId();
            tag.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(entity.type()).toString());
            validate(tag, level, 0);
        }
        var block = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        if (block == null || block.type() != BlockEntityType.MOB_SPAWNER && block.type() != BlockEntityType.TRIAL_SPAWNER) {
            return;
        }
        scanSpawns(block.copyTagWithoutId(), level, 0);
    }

    /**
     * Any "entity" key holding a compound is treated as a spawn entry. Empty compounds are
     * skipped; non-empty ones need an id and are validated with depth reset to 0. Every other key
     * and every list element is descended into, and the depth limit of 32 bounds that walk. Other
     * tag kinds are ignored.
     */
    private static void scanSpawns(Tag value, Level level, int depth) {
        if (depth > 32) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityschemavalidation.2adffbe808"));
        if (value instanceof CompoundTag tag) {
            for (String key : tag.keySet()) {
                Tag child = tag.get(key);
                if (key.equals("entity") && child instanceof CompoundTag entity) {
                    if (!entity.isEmpty()) {
                        if (!entity.contains("id")) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityschemavalidation.ad0702b244"));
                        validate(entity, level, 0);
                    }
                } else scanSpawns(child, level, depth + 1);
            }
        } else if (value instanceof ListTag list) for (Tag child : list) scanSpawns(child, level, depth + 1);
    }

    /**
     * Depth counts passenger nesting: depths 0 to 16 are accepted and 17 throws. It is raised only
     * by the recursion at the end of this method.
     */
    public static void validate(CompoundTag tag, Level level, int depth) {
        if (depth > 16) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityschemavalidation.e8b4a0381f"));
        // A missing id, or one that is not a string, is rejected before any lookup.
        String id = tag.getString("id").orElseThrow(() -> new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityschemavalidation.7fea124beb")));
        // tryParse returns null instead of throwing, so malformed and unregistered ids both end in
        // the same message.
        Identifier parsed = Identifier.tryParse(id);
        EntityType<?> type = parsed == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(parsed).orElse(null);
        if (type == null) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityregistrychannel.2651a3c80a", id));
        JsonObject schema = schema(id, level);
        // A schema marked unavailable rejects the entity and includes the schema's warnings in the
        // message.
        if (!schema.get("available").getAsBoolean()) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityschemavalidation.1e4b179f47", id, schema.get("warnings")));

        // List-shaped data is checked before any variant or flag test or entity load.
        validateLists(tag, level);

        JsonArray variants = schema.getAsJsonArray("variants");
        for (JsonElement raw : variants) {
            JsonObject variant = raw.getAsJsonObject();
            JsonObject nbt = variant.getAsJsonObject("nbt");
            List<String> path = path(nbt.getAsJsonArray("path"));
            Tag input = EntitySchema.get(tag, path);
            // Variants are optional: a path absent from the input is not checked.
            if (input == null) continue;
            // When several variants share one path, only the masked bits are compared.
            boolean shared = false;
            // The loop body runs only when at least two variants share this path. With three such
            // variants, i takes the values 1 and 2 and shared becomes true; with one, the loop
            // never runs.
            for (int i = 1; i < variants.asList().stream().filter(v -> v.getAsJsonObject().getAsJsonObject("nbt").get("path").equals(nbt.get("path"))).count(); i++) shared = true;
            boolean ok = false;
            for (JsonElement o : variant.getAsJsonArray("options")) {
                JsonElement candidate = o.getAsJsonObject().get("value");
                if (shared && nbt.has("mask") && input instanceof NumericTag n && candidate.isJsonPrimitive() && candidate.getAsJsonPrimitive().isNumber()) {
                    long mask = nbt.get("mask").getAsLong();
                    // The input must be a whole number. Example with mask 255: input 4611 and
                    // option 3 match, because 4611 & 255 is 3.
                    if (n.doubleValue() == n.longValue() && (n.longValue() & mask) == (candidate.getAsLong() & mask)) ok = true;
                } else if (sameJson(input, candidate)) ok = true;
            }
            // No option matched, so the error names the dotted path and the offending value.
            if (!ok) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityschemavalidation.2abc2ceddf", String.join(".", path), input));
        }

        for (JsonElement raw : schema.getAsJsonArray("flags")) {
            JsonObject flag = raw.getAsJsonObject();
            // Only flags marked common are checked; absent keys are skipped.
            if (!flag.get("common").getAsBoolean()) continue;
            String key = flag.get("key").getAsString();
            Tag value = tag.get(key);
            if (value == null) continue;
            String kind = flag.get("type").getAsString();
            if (kind.equals("byte-bool") && (!(value instanceof NumericTag n) || n.doubleValue() != 0 && n.doubleValue() != 1))
                throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityschemavalidation.0a8c735153", key));
            // The value must be finite and equal to its intValue, so 2.5 fails because intValue
            // gives 2.
            if (kind.equals("int") && (!(value instanceof NumericTag n) || !Double.isFinite(n.doubleValue()) || n.doubleValue() != n.intValue()))
                throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityschemavalidation.b2cee98221", key));
            // The entity is loaded without this key, so for a living probe the upper limit is
            // getMaxHealth after the rest of the tag, attributes included, has been applied.
            // Otherwise the schema's max is used. The bounds are inclusive.
            if (flag.has("max")) {
                CompoundTag withoutHealth = tag.copy();
                withoutHealth.remove(key);
                Entity probe = EntitySchema.load(type, level, level.registryAccess(), withoutHealth);
                double max = probe instanceof LivingEntity living ? living.getMaxHealth() : flag.get("max").getAsDouble();
                if (!(value instanceof NumericTag n) || !Double.isFinite(n.doubleValue()) || n.doubleValue() < flag.get("min").getAsDouble() || n.doubleValue() > max)
                    throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityschemavalidation.e12b283d72", key, flag.get("min"), max));
            }
        }

        CompoundTag saved;
        try {
            // Load-and-save failures are rewrapped with the id and the cause's message, and the
            // cause is kept.
            saved = EntitySchema.loadSave(type, level, level.registryAccess(), tag);
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityschemavalidation.575cb0112d", id, ex.getMessage()), ex);
        }
        // Every variant value the input sets must come back from the save equal under same's
        // numeric tolerance.
        for (JsonElement raw : variants) {
            List<String> path = path(raw.getAsJsonObject().getAsJsonObject("nbt").getAsJsonArray("path"));
            Tag value = EntitySchema.get(tag, path);
            if (value != null && !same(value, EntitySchema.get(saved, path)))
                throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityschemavalidation.fbbbf7ae2e", String.join(".", path)));
        }
        for (JsonElement raw : schema.getAsJsonArray("flags")) {
            JsonObject flag = raw.getAsJsonObject();
            if (!flag.get("common").getAsBoolean()) continue;
            String key = flag.get("key").getAsString();
            Tag value = tag.get(key);
            if (value == null || same(value, saved.get(key))) continue;
            // Three differences are tolerated: a byte-bool false that the save omits; an age whose
            // sign alone survives, e.g. input -24000 and saved -1 are both negative; and text
            // components that decode to equal values.
            boolean falseOmitted = flag.get("type").getAsString().equals("byte-bool") && value instanceof NumericTag n && n.doubleValue() == 0 && saved.get(key) == null;
            boolean ageSign = flag.has("roundtrip") && flag.get("roundtrip").getAsString().equals("baby-sign-only") && value instanceof NumericTag n && saved.get(key) instanceof NumericTag sn && n.intValue() < 0 == sn.intValue() < 0;
            // componentEqual throws through getOrThrow if either tag fails to parse as a
            // component.
            boolean component = flag.get("type").getAsString().equals("component") && saved.get(key) != null && componentEqual(value, saved.get(key), level);
            if (!falseOmitted && !ageSign && !component) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityschemavalidation.f3307043f1", key));
        }
        for (JsonElement raw : schema.getAsJsonArray("equipment")) {
            List<String> path = path(raw.getAsJsonObject().getAsJsonArray("nbtPath"));
            Tag value = EntitySchema.get(tag, path);
            if (value == null) continue;
            try {
                RegistryOps<Tag> ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
                // The stack must parse and pass strict validation, then match the saved stack by
                // ItemStack.matches.
                ItemStack stack = ItemStack.CODEC.parse(ops, value).getOrThrow();
                ItemStack.validateStrict(stack).getOrThrow();
                Tag stored = EntitySchema.get(saved, path);
                if (stored != null && ItemStack.matches(stack, ItemStack.CODEC.parse(ops, stored).getOrThrow())) continue;
                // Thrown inside the try, so the catch below wraps it with the path like any other
                // failure.
                throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityschemavalidation.b1308e93ea"));
            } catch (RuntimeException ex) {
                throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityschemavalidation.cbd6931668", String.join(".", path), ex.getMessage()), ex);
            }
        }
        // The else binds to the inner if, so any passenger entry that is not a compound is
        // rejected. Each compound is validated one depth level deeper.
        if (tag.get("Passengers") instanceof ListTag passengers) for (Tag passenger : passengers) if (passenger instanceof CompoundTag child) validate(child, level, depth + 1);
        else throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityschemavalidation.d80e3aab11"));
    }

    /**
     * Each attribute entry must decode, have a finite base, and, for a ranged attribute, lie
     * within its min and max. Each effect entry must decode. Every failure, including these own
     * checks, is rewrapped with the entry's position.
     */
    private static void validateLists(CompoundTag tag, Level level) {
        RegistryOps<Tag> ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        if (tag.contains("attributes")) {
            if (!(tag.get("attributes") instanceof ListTag list)) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityschemavalidation.28604e6eb9"));
            for (int i = 0; i < list.size(); i++) {
                String path = "attributes[" + i + "]";
                try {
                    AttributeInstance.Packed packed = AttributeInstance.Packed.CODEC.parse(ops, list.get(i)).getOrThrow();
                    double base = packed.baseValue();
                    if (!Double.isFinite(base)) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityschemavalidation.7be7cab222"));
                    if (packed.attribute().value() instanceof RangedAttribute range && (base < range.getMinValue() || base > range.getMaxValue()))
                        throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityschemavalidation.30a7512a1f", range.getMinValue(), range.getMaxValue()));
                } catch (RuntimeException ex) {
                    throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityschemavalidation.d0c378a1b6", path, ex.getMessage()), ex);
                }
            }
        }
        if (tag.contains("active_effects")) {
            if (!(tag.get("active_effects") instanceof ListTag list)) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityschemavalidation.ee45739d48"));
            for (int i = 0; i < list.size(); i++) {
                try {
                    MobEffectInstance.CODEC.parse(ops, list.get(i)).getOrThrow();
                } catch (RuntimeException ex) {
                    throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityschemavalidation.26d231e97c", i, ex.getMessage()), ex);
                }
            }
        }
        // Repeated here so a non-list Passengers is rejected before the entity is loaded.
        if (tag.contains("Passengers") && !(tag.get("Passengers") instanceof ListTag))
            throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityschemavalidation.d80e3aab11"));
    }

    private static boolean sameJson(Tag tag, JsonElement json) {
        // Compares through EntitySchema.json, so the input is matched against options in the same
        // JSON form the schema uses.
        return EntitySchema.json(tag).equals(json);
    }

    /**
     * Compares decoded components instead of raw tags, so differently encoded tags that decode to
     * equal components count as equal.
     */
    private static boolean componentEqual(Tag a, Tag b, Level level) {
        RegistryOps<Tag> ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        Codec<Component> codec = ComponentSerialization.CODEC;
        return codec.parse(ops, a).getOrThrow().equals(codec.parse(ops, b).getOrThrow());
    }

    /**
     * Null equals only null. Any two numeric tags compare by value within a relative tolerance:
     * for x = 100, y = 100.0005 differs by 0.0005, which is within 1e-5 × 100 = 0.001. A
     * non-finite x never matches. Other tags use equals.
     */
    private static boolean same(Tag a, Tag b) {
        if (a == null || b == null) return a == b;
        if (a instanceof NumericTag x && b instanceof NumericTag y)
            return Double.isFinite(x.doubleValue()) && Math.abs(x.doubleValue() - y.doubleValue()) <= 1.0e-5 * Math.max(1, Math.abs(x.doubleValue()));
        return a.equals(b);
    }

    /**
     * Turns a schema path array into ordered keys, e.g. ["a","b"] becomes [a, b], which errors
     * join as "a.b".
     */
    static List<String> path(JsonArray array) {
        List<String> out = new ArrayList<>();
        array.forEach(v -> out.add(v.getAsString()));
        return out;
    }
}
