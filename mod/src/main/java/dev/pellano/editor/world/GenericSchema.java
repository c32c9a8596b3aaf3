/*
 * Builds JSON schemas that describe the top-level NBT fields of an entity or block entity, either
 * from a freshly created default instance or from supplied NBT, and applies SNBT string edits back
 * onto a compound. describe starts from a header and returns early with an unavailable result when
 * the tag is specialized or too large. Otherwise an Inspector classifies each key recursively, and
 * WorldNbt.protect marks keys readonly when removing them is refused. apply rebuilds the schema
 * from the base tag, so only keys classified "structured" can change, and each edit must keep its
 * tag type. One Inspector per describe call shares a node counter and a registry-id cache across
 * all fields.
 */
package dev.pellano.editor.world;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import dev.pellano.editor.ComponentValidation;
import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorSessions;
import dev.pellano.editor.StackCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueOutput;

public final class GenericSchema {
    /**
     * Limit on the SNBT length of the whole tag and on the serialized schema; exceeding either
     * makes describe return an unavailable result.
     */
    private static final int MAX_SCHEMA_CHARS = 18_000;
    /**
     * Caps the top-level key count checked in describe and the total number of fields one
     * Inspector visits across all recursion.
     */
    private static final int MAX_NODES = 256;
    /**
     * Top-level keys are inspected at depth 0, so a field nested nine levels down (depth 9) is not
     * classified and falls back to snbt_only.
     */
    private static final int MAX_DEPTH = 8;

    private GenericSchema() {
    }

    /**
     * Ids are registry keys turned into strings and sorted lexicographically; any kind other than
     * the two shown throws.
     */
    public static List<String> ids(String kind) {
        return switch (kind) {
            case "entity" -> BuiltInRegistries.ENTITY_TYPE.keySet().stream()
                    .map(Object::toString)
                    .sorted()
                    .toList();
            case "block_entity" -> BuiltInRegistries.BLOCK_ENTITY_TYPE.keySet().stream()
                    .map(Object::toString)
                    .sorted()
                    .toList();
            default -> throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.genericschema.c57ea73e84"));
        };
    }

    /**
     * The default NBT comes from a throwaway instance. Entities are created with the LOAD reason
     * and saved through WorldTarget. A block entity needs a BlockState, so the first block in
     * registry iteration order whose default state the type accepts is used, placed at
     * BlockPos.ZERO. Every RuntimeException, including the IllegalArgumentExceptions thrown here,
     * is turned into an unavailable result instead of propagating.
     */
    public static JsonObject template(String kind, String id, Level level) {
        try {
            Identifier key = Identifier.parse(id);
            if (kind.equals("entity")) {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(key)
                        .orElseThrow(() -> new IllegalArgumentException(EditorI18n.tr("cadeditor.message.genericschema.587ad066fd")));
                Entity entity = type.create(level, EntitySpawnReason.LOAD);
                if (entity == null) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.genericschema.89364c7dca"));
                CompoundTag nbt = WorldTarget.saveEntity(entity, level.registryAccess());
                return describe(kind, id, nbt, level.registryAccess(), specialized(entity, nbt, level.registryAccess()));
            }
            if (!kind.equals("block_entity")) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.genericschema.0521e8e309"));
            BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.getOptional(key)
                    .orElseThrow(() -> new IllegalArgumentException(EditorI18n.tr("cadeditor.message.genericschema.0947c8d9c2")));
            BlockState state = BuiltInRegistries.BLOCK.stream()
                    .map(b -> b.defaultBlockState())
                    .filter(type::isValid)
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(EditorI18n.tr("cadeditor.message.genericschema.d9161b1206")));
            var block = type.create(BlockPos.ZERO, state);
            if (block == null) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.genericschema.c3a64b7df0"));
            return describe(kind, id, saveBlock(block, level.registryAccess()), level.registryAccess(), BlockViews.hasSpecialized(block));
        } catch (RuntimeException failure) {
            // String.valueOf keeps a null exception message from breaking the translated reason.
            return unavailable(kind, id, EditorI18n.tr("cadeditor.message.genericschema.df319d257d", String.valueOf(failure.getMessage())));
        }
    }

    /**
     * Reuses the normal header with specialized false, then overrides available and editable; the
     * fields object stays empty. An 800-character reason keeps only its first 500 characters.
     */
    public static JsonObject unavailable(String kind, String id, String reason) {
        JsonObject out = header(kind, id, false);
        out.addProperty("available", false);
        out.addProperty("editable", "snbt_only");
        out.addProperty("editable_reason", reason.substring(0, Math.min(500, reason.length())));
        return out;
    }

    /**
     * Problems reported during saving become an exception, so callers never receive NBT from a
     * save that reported problems.
     */
    public static CompoundTag saveBlock(BlockEntity block, RegistryAccess access) {
        ProblemReporter.Collector problems = new ProblemReporter.Collector();
        TagValueOutput output = TagValueOutput.createWithContext(problems, access);
        block.saveWithFullMetadata(output);
        if (!problems.isEmpty()) {
            throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.genericschema.5a707ccf2a", problems.getReport()));
        }
        return output.buildResult();
    }

    /**
     * Produces the shared envelope: editable is "readonly" for specialized targets, otherwise
     * "structured", and unavailable overwrites it later when needed.
     */
    private static JsonObject header(String kind, String id, boolean specialized) {
        JsonObject out = new JsonObject();
        out.addProperty("schema_version", 1);
        out.addProperty("kind", kind);
        out.addProperty("id", id);
        out.addProperty("source", "runtime_nbt_shape");
        out.addProperty("available", true);
        out.addProperty("specialized", specialized);
        out.addProperty("editable", specialized ? "readonly" : "structured");
        out.add("fields", new JsonObject());
        if (specialized) out.addProperty("editable_reason", EditorI18n.tr("cadeditor.message.genericschema.697561ee9e"));
        return out;
    }

    /**
     * A specialized target returns the bare header, with no default_snbt and no fields. The size
     * guard counts only top-level keys, because nested keys are limited by the Inspector's node
     * budget. Keys are walked in sorted order, so the fields appear in a stable order.
     */
    public static JsonObject describe(String kind, String id, CompoundTag nbt, RegistryAccess access, boolean specialized) {
        JsonObject out = header(kind, id, specialized);
        if (specialized) return out;
        String snbt = nbt.toString();
        if (snbt.length() > MAX_SCHEMA_CHARS || nbt.size() > MAX_NODES) {
            return unavailable(kind, id, EditorI18n.tr("cadeditor.message.genericschema.378ae08a00"));
        }
        out.addProperty("default_snbt", snbt);
        Inspector inspector = new Inspector(access);
        JsonObject fields = out.getAsJsonObject("fields");
        for (String key : new TreeSet<>(nbt.keySet())) {
            JsonObject field = inspector.field(nbt.get(key), List.of(key), 0);
            // Removal probe: a copy lacking this one key is checked against the original, and a
            // refusal from protect means the key must not be edited.
            CompoundTag changed = nbt.copy();
            changed.remove(key);
            try {
                WorldNbt.protect(nbt, changed, kind.equals("entity"));
            } catch (EditorSessions.Failure protectedField) {
                fallback(field, "readonly", EditorI18n.tr("cadeditor.message.genericschema.bf306456a1"));
            }
            fields.add(key, field);
        }
        // The schema can exceed the tag's own SNBT length because every nested field repeats its
        // default_snbt and path, so the output is measured again.
        if (out.toString().length() > MAX_SCHEMA_CHARS) {
            return unavailable(kind, id, EditorI18n.tr("cadeditor.message.genericschema.8e5e7743ac"));
        }
        return out;
    }

    /**
     * Delegates to the view-based check using the views EntityWorldEdit derives from the saved
     * tag.
     */
    public static boolean specialized(Entity entity, CompoundTag saved, RegistryAccess access) {
        return specialized(EntityWorldEdit.specializedViews(entity, saved, access));
    }

    /**
     * Only the riding, team and leash views are tolerated: views {team, leash} give false, while
     * {team, armor} give true.
     */
    static boolean specialized(JsonObject views) {
        return views.keySet().stream().anyMatch(key -> !Set.of("riding", "team", "leash").contains(key));
    }

    /**
     * Values are listed only when the schema is available, but the raw snbt is still included
     * whenever it fits MAX_SCHEMA_CHARS, even if the schema is unavailable.
     */
    public static JsonObject view(String kind, String id, CompoundTag nbt, RegistryAccess access) {
        JsonObject row = new JsonObject();
        JsonObject schema = describe(kind, id, nbt, access, false);
        row.add("schema", schema);
        JsonObject value = new JsonObject();
        if (schema.get("available").getAsBoolean()) for (String key : nbt.keySet()) value.addProperty(key, nbt.get(key).toString());
        row.add("value", value);
        if (nbt.toString().length() <= MAX_SCHEMA_CHARS) row.addProperty("snbt", nbt.toString());
        return row;
    }

    /**
     * The schema is rebuilt from base, so every edit is checked against the current tag and not a
     * stale schema. Each edit must be a JSON string of SNBT whose parsed tag id matches the
     * existing one; for example, "5b" aimed at an int field parses to a byte and is rejected.
     * Edits go onto a copy, and protect finally compares base with the result, which can throw
     * Failure.
     */
    public static CompoundTag apply(String kind, String id, CompoundTag base, JsonObject edits, RegistryAccess access) {
        JsonObject schema = describe(kind, id, base, access, false);
        if (!schema.get("available").getAsBoolean())
            throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.genericschema.e938110747"));
        JsonObject fields = schema.getAsJsonObject("fields");
        CompoundTag next = base.copy();
        for (Map.Entry<String, JsonElement> edit : edits.entrySet()) {
            String key = edit.getKey();
            JsonObject field = fields.getAsJsonObject(key);
            if (field == null || !field.get("editable").getAsString().equals("structured"))
                throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.genericschema.15a75436a9", key));
            if (!edit.getValue().isJsonPrimitive() || !edit.getValue().getAsJsonPrimitive().isString())
                throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.genericschema.91a0843ea0"));
            Tag value = ComponentValidation.parseSnbt(edit.getValue().getAsString());
            // base.get(key) is non-null here because fields only ever holds keys taken from base.
            if (value == null || value.getId() != base.get(key).getId())
                throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.genericschema.579f83cd16", key));
            next.put(key, value.copy());
        }
        WorldNbt.protect(base, next, kind.equals("entity"));
        return next;
    }

    /**
     * Each requested key must be present in saved with an equal value; keys found only in saved
     * are ignored, and a requested key missing from saved fails because its value is compared with
     * null.
     */
    public static void requireRetained(CompoundTag requested, CompoundTag saved) {
        for (String key : requested.keySet()) if (!Objects.equals(requested.get(key), saved.get(key)))
            throw new EditorSessions.Failure("invalid_nbt", EditorI18n.tr("cadeditor.message.genericschema.947e126403", key));
    }

    /**
     * Since && binds tighter than ||, this is true when either views.generic or entity.generic
     * exists.
     */
    public static boolean hasEdits(JsonObject request) {
        return request.has("views") && StackCodec.object(request, "views").has("generic")
                || request.has("entity") && StackCodec.object(request, "entity").has("generic");
    }

    /**
     * Writes both naming pairs, editable and read_only, so a reader checking either one sees the
     * fallback.
     */
    private static void fallback(JsonObject out, String editable, String reason) {
        out.addProperty("editable", editable);
        out.addProperty("read_only", true);
        out.addProperty("editable_reason", reason);
        out.addProperty("read_only_reason", reason);
    }

    /**
     * Keeps per-describe state: nodes counts every field() call across the whole tag, and
     * registryIds caches registry matches per identifier.
     */
    private static final class Inspector {
        final RegistryAccess access;
        final List<HolderLookup.RegistryLookup<?>> worldRegistries;
        final List<Registry<?>> staticRegistries = new ArrayList<>();
        final Map<Identifier, SortedSet<String>> registryIds = new HashMap<>();
        int nodes;

        Inspector(RegistryAccess access) {
            this.access = access;
            // Static registries are added only when no world registry carries the same name, so
            // each registry name is searched once.
            this.worldRegistries = access.listRegistries().toList();
            HashSet<String> seen = new HashSet<>();
            worldRegistries.forEach(lookup -> seen.add(lookup.key().identifier().toString()));
            for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
                String name = registry.key().identifier().toString();
                if (!seen.contains(name)) staticRegistries.add(registry);
            }
        }

        /**
         * Returns the sorted names of every registry that has the identifier as a key; results are
         * cached, so repeated ids are looked up once.
         */
        private SortedSet<String> matches(Identifier id) {
            return registryIds.computeIfAbsent(id, key -> {
                TreeSet<String> matches = new TreeSet<>();
                for (HolderLookup.RegistryLookup<?> registry : worldRegistries)
                    if (contains(registry, key)) matches.add(registry.key().identifier().toString());
                for (Registry<?> registry : staticRegistries)
                    if (registry.containsKey(key)) matches.add(registry.key().identifier().toString());
                return matches;
            });
        }

        private static <T> boolean contains(HolderLookup.RegistryLookup<T> registry, Identifier id) {
            ResourceKey<? extends Registry<T>> key = registry.key();
            return registry.get(ResourceKey.create(key, id)).isPresent();
        }

        /**
         * Common properties are written first, then the node counter is bumped and one branch
         * picks the type. Once the budget or the depth limit is exceeded, the field stays
         * "unknown" and snbt_only without recursing. Bytes equal to 0 or 1 are also left "unknown"
         * and snbt_only, while other bytes count as integers. Compounds and lists are always
         * marked snbt_only after their children are described.
         */
        JsonObject field(Tag value, List<String> path, int depth) {
            JsonObject out = new JsonObject();
            String type = "unknown";
            // Array tags get explicit names; every other tag uses its type name lowercased with
            // Locale.ROOT.
            out.addProperty("nbt_type", switch (value.getId()) {
                case Tag.TAG_BYTE_ARRAY -> "byte_array";
                case Tag.TAG_INT_ARRAY -> "int_array";
                case Tag.TAG_LONG_ARRAY -> "long_array";
                default -> value.getType().getName().toLowerCase(Locale.ROOT);
            });
            JsonArray p = new JsonArray();
            path.forEach(p::add);
            out.add("nbtPath", p);
            out.addProperty("default_snbt", value.toString());
            out.addProperty("nullable", false);
            out.addProperty("editable", "structured");
            out.addProperty("read_only", false);
            out.addProperty("authority", "runtime_nbt_shape_and_detached_loader");
            // The pre-increment counts this field before the test, so the 257th field is the first
            // one to fall back.
            if (++nodes > MAX_NODES || depth > MAX_DEPTH) {
                fallback(out, "snbt_only", EditorI18n.tr("cadeditor.message.genericschema.d7fdf823df"));
            } else if (value instanceof ByteTag b && (b.byteValue() == 0 || b.byteValue() == 1)) {
                fallback(out, "snbt_only", EditorI18n.tr("cadeditor.message.genericschema.d1d209563c"));
            } else if (value instanceof ByteTag || value instanceof ShortTag || value instanceof IntTag
                    || value instanceof LongTag) {
                type = "integer";
            } else if (value instanceof FloatTag || value instanceof DoubleTag) {
                type = "number";
            } else if (value instanceof StringTag stringTag) {
                type = "string";
                // Registries containing this ID are offered as candidates; manual entry stays allowed.
                Identifier id = Identifier.tryParse(stringTag.value());
                // Strings that do not parse as identifiers skip the registry lookup and stay plain
                // strings.
                SortedSet<String> matches = id == null ? null : matches(id);
                if (matches != null && !matches.isEmpty()) {
                    type = "identifier";
                    JsonArray registries = new JsonArray();
                    matches.forEach(registries::add);
                    out.add("registry_matches", registries);
                    JsonObject source = new JsonObject();
                    source.addProperty("kind", "registry");
                    source.add("registries", registries.deepCopy());
                    out.add("candidate_source", source);
                    out.addProperty("allowManual", true);
                }
            } else if (value instanceof CompoundTag compound) {
                // Stack is tried before block_state, so a compound that round-trips through both
                // codecs is labelled a stack.
                if (exact(ItemStack.CODEC, value)) type = "stack";
                else if (exact(BlockState.CODEC, value)) type = "block_state";
                else {
                    type = "object";
                    JsonObject children = new JsonObject();
                    for (String key : new TreeSet<>(compound.keySet())) {
                        // Stops adding children once the budget is used up; a compound with 5 keys
                        // and room for only 3 more fields reports fields_complete false.
                        if (nodes >= MAX_NODES) break;
                        List<String> nested = new ArrayList<>(path);
                        nested.add(key);
                        children.add(key, field(compound.get(key), nested, depth + 1));
                    }
                    out.add("fields", children);
                    out.addProperty("fields_complete", children.size() == compound.size());
                }
                fallback(out, "snbt_only", EditorI18n.tr("cadeditor.message.genericschema.ca6527bd5d"));
            } else if (value instanceof ListTag list) {
                type = "array";
                JsonArray elements = new JsonArray();
                // The budget is checked before each element, so elements_complete turns false when
                // the list is cut short while length still reports the full size.
                for (int i = 0; i < list.size() && nodes < MAX_NODES; i++) {
                    List<String> nested = new ArrayList<>(path);
                    nested.add(Integer.toString(i));
                    elements.add(field(list.get(i), nested, depth + 1));
                }
                out.add("elements", elements);
                out.addProperty("elements_complete", elements.size() == list.size());
                out.addProperty("length", list.size());
                fallback(out, "snbt_only", EditorI18n.tr("cadeditor.message.genericschema.6b20793af4"));
            } else {
                fallback(out, "snbt_only", EditorI18n.tr("cadeditor.message.genericschema.d5ec4d0619"));
            }
            // The same value is written under both type and kind.
            out.addProperty("type", type);
            out.addProperty("kind", type);
            return out;
        }

        private <T> boolean exact(Codec<T> codec, Tag value) {
            try {
                // True only when the value decodes with the codec and re-encodes to the same tag.
                RegistryOps<Tag> ops = access.createSerializationContext(NbtOps.INSTANCE);
                DataResult<T> parsed = codec.parse(ops, value);
                return parsed.isSuccess() && codec.encodeStart(ops, parsed.getOrThrow()).result()
                        .filter(value::equals).isPresent();
            } catch (RuntimeException ignored) {
                return false;
            }
        }
    }
}
