/*
 * Describes the classic and trial spawner block entities as JSON, covering their default NBT and
 * their codec-backed fields, and checks spawner data against the same codecs plus extra range and
 * entity-id rules. entries builds the description by creating throwaway block entities at
 * BlockPos.ZERO and encoding their defaults through NBT-to-JSON conversion and registry-aware
 * contexts. validate picks a validator from the block-entity type stored on an item stack. Each
 * validator first walks nested entity tags to check their ids, then lets the codecs parse the tag,
 * throwing on the first failure. Nothing is cached, so each call builds fresh defaults from the
 * given lookup.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import dev.pellano.editor.EditorI18n;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentTable;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.SpawnData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.entity.TrialSpawnerBlockEntity;
import net.minecraft.world.level.block.entity.trialspawner.TrialSpawner;
import net.minecraft.world.level.block.entity.trialspawner.TrialSpawnerConfig;
import net.minecraft.world.level.block.entity.trialspawner.TrialSpawnerStateData;

public final class SpawnerData {

    private SpawnerData() {
    }

    /**
     * Saves only the custom data of a new spawner with its default block state, so the tag holds
     * the keys and values that spawner writes. Both the JSON description and the numeric range
     * checks in validateClassic use this tag.
     */
    public static CompoundTag classicDefaults(HolderLookup.Provider lookup) {
        return new SpawnerBlockEntity(BlockPos.ZERO, Blocks.SPAWNER.defaultBlockState()).saveCustomOnly(lookup);
    }

    /**
     * Returns two objects, classic first and trial second, each holding its registry id string,
     * its default NBT as text and a shared spawn-data schema.
     */
    public static JsonArray entries(HolderLookup.Provider lookup) {
        JsonArray out = new JsonArray();
        JsonObject classic = new JsonObject();
        classic.addProperty("id", BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(BlockEntityType.MOB_SPAWNER).toString());
        CompoundTag defaults = classicDefaults(lookup);
        classic.addProperty("default_nbt", defaults.toString());
        classic.add("defaults", NbtOps.INSTANCE.convertTo(JsonOps.INSTANCE, defaults));
        JsonObject fields = new JsonObject();
        // One row per default key gives the tag type name and the converted default, so editors
        // can tell short, int and compound keys apart.
        for (String key : defaults.keySet()) {
            var value = defaults.get(key);
            JsonObject field = new JsonObject();
            field.addProperty("nbt_type", value.getType().getName());
            field.add("default", NbtOps.INSTANCE.convertTo(JsonOps.INSTANCE, value));
            fields.add(key, field);
        }
        // These two rows are added even if the defaults lack the key; addCodec reuses an existing
        // row, keeping its nbt_type but replacing its default with the codec's encoding.
        addCodec(fields, "SpawnData", SpawnData.CODEC, new SpawnData(), lookup);
        addCodec(fields, "SpawnPotentials", SpawnData.LIST_CODEC, net.minecraft.util.random.WeightedList.of(), lookup);
        // This runs after addCodec so rows added only from a codec are also flagged, with false
        // when the saved defaults lack that key.
        for (Map.Entry<String, JsonElement> entry : fields.entrySet()) {
            entry.getValue().getAsJsonObject().addProperty("present_by_default", defaults.contains(entry.getKey()));
        }
        classic.add("fields", fields);
        classic.add("spawn_data_schema", spawnDataSchema(lookup));
        out.add(classic);

        JsonObject trial = new JsonObject();
        trial.addProperty("id", BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(BlockEntityType.TRIAL_SPAWNER).toString());
        TrialSpawnerBlockEntity block = new TrialSpawnerBlockEntity(BlockPos.ZERO, Blocks.TRIAL_SPAWNER.defaultBlockState());
        trial.addProperty("default_nbt", block.saveCustomOnly(lookup).toString());
        // The codec entries in this object are label strings naming codecs, not encoded codec
        // output.
        trial.addProperty("codec", "TrialSpawner.FullConfig.MAP_CODEC");
        JsonObject full = new JsonObject();
        // normal() and ominous() are holders; value() unwraps them to the configs that are
        // encoded.
        TrialSpawner.FullConfig config = TrialSpawner.FullConfig.DEFAULT;
        full.add("normal_config", configDefaults(config.normal().value(), lookup));
        full.add("ominous_config", configDefaults(config.ominous().value(), lookup));
        full.addProperty("required_player_range", config.requiredPlayerRange());
        full.addProperty("target_cooldown_length", config.targetCooldownLength());
        trial.add("defaults", full);
        trial.addProperty("config_codec", "TrialSpawnerConfig.DIRECT_CODEC");
        trial.addProperty("state_codec", "TrialSpawnerStateData.Packed.MAP_CODEC");
        trial.add("spawn_data_schema", spawnDataSchema(lookup));
        out.add(trial);
        return out;
    }

    /**
     * Gives a descriptive schema for spawn data and its optional equipment table. The
     * serialization context comes from the lookup so that registry-backed values can be encoded.
     */
    private static JsonObject spawnDataSchema(HolderLookup.Provider lookup) {
        RegistryOps<JsonElement> ops = lookup.createSerializationContext(JsonOps.INSTANCE);
        JsonObject schema = new JsonObject();
        schema.addProperty("codec", "SpawnData.CODEC");
        schema.addProperty("entity_schema", "entity_schema");
        JsonObject equipment = new JsonObject();
        equipment.addProperty("codec", "EquipmentTable.CODEC");
        equipment.addProperty("optional", true);
        JsonObject lootTable = new JsonObject();
        lootTable.addProperty("registry", "loot_table");
        lootTable.addProperty("required", true);
        equipment.add("loot_table", lootTable);
        JsonObject chances = new JsonObject();
        chances.addProperty("codec", "EquipmentTable.DROP_CHANCES_CODEC");
        chances.addProperty("optional", true);
        // The default shown is whatever the drop-chances codec writes for an empty slot map.
        chances.add("default", EquipmentTable.DROP_CHANCES_CODEC.encodeStart(ops, Map.of()).getOrThrow());
        JsonArray formats = new JsonArray();
        formats.add("float");
        formats.add("slot-map");
        chances.add("formats", formats);
        JsonArray slots = new JsonArray();
        // Lists every equipment slot in enum order, each written as its codec name rather than its
        // Java constant.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            slots.add(EquipmentSlot.CODEC.encodeStart(ops, slot).getOrThrow());
        }
        chances.add("slots", slots);
        equipment.add("slot_drop_chances", chances);
        // The sample pairs a built-in loot table with a 0.25 head drop chance so the encoded shape
        // of a filled table can be seen.
        EquipmentTable sample = new EquipmentTable(net.minecraft.world.level.storage.loot.BuiltInLootTables.EQUIPMENT_TRIAL_CHAMBER,
                Map.of(EquipmentSlot.HEAD, 0.25f));
        equipment.add("sample", EquipmentTable.CODEC.encodeStart(ops, sample).getOrThrow());
        schema.add("equipment", equipment);
        return schema;
    }

    /**
     * Flattens one trial config into JSON keyed by the codec's field names. Spawn potentials and
     * the weighted loot tables are encoded with registry-aware ops.
     */
    private static JsonObject configDefaults(TrialSpawnerConfig c, HolderLookup.Provider lookup) {
        JsonObject out = new JsonObject();
        out.addProperty("spawn_range", c.spawnRange());
        out.addProperty("total_mobs", c.totalMobs());
        out.addProperty("simultaneous_mobs", c.simultaneousMobs());
        out.addProperty("total_mobs_added_per_player", c.totalMobsAddedPerPlayer());
        out.addProperty("simultaneous_mobs_added_per_player", c.simultaneousMobsAddedPerPlayer());
        out.addProperty("ticks_between_spawn", c.ticksBetweenSpawn());
        RegistryOps<JsonElement> ops = lookup.createSerializationContext(JsonOps.INSTANCE);
        out.add("spawn_potentials", SpawnData.LIST_CODEC.encodeStart(ops, c.spawnPotentialsDefinition()).getOrThrow());
        out.add("loot_tables_to_eject", net.minecraft.util.random.WeightedList.codec(net.minecraft.world.level.storage.loot.LootTable.KEY_CODEC)
                .encodeStart(ops, c.lootTablesToEject()).getOrThrow());
        // identifier() turns the loot table resource key into its namespaced id string.
        out.addProperty("items_to_drop_when_ominous", c.itemsToDropWhenOminous().identifier().toString());
        // Round-trip check: the produced JSON must decode back into a config.
        TrialSpawnerConfig.DIRECT_CODEC.parse(ops, out).getOrThrow();
        return out;
    }

    /**
     * The label is chosen by identity: only SpawnData.CODEC gets its own name, and any other codec
     * is labelled as the list codec.
     */
    private static <T> void addCodec(JsonObject fields, String name, com.mojang.serialization.Codec<T> codec, T value, HolderLookup.Provider lookup) {
        JsonObject row = fields.has(name) ? fields.getAsJsonObject(name) : new JsonObject();
        row.addProperty("codec", codec == SpawnData.CODEC ? "SpawnData.CODEC" : "SpawnData.LIST_CODEC");
        row.add("default", codec.encodeStart(lookup.createSerializationContext(JsonOps.INSTANCE), value).getOrThrow());
        fields.add(name, row);
    }

    /**
     * Stacks without block-entity data, and data of other block-entity types, pass without any
     * check. The tag is copied without its id before validation.
     */
    public static void validate(net.minecraft.world.item.ItemStack stack, HolderLookup.Provider lookup) {
        TypedEntityData<BlockEntityType<?>> data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        if (data == null) {
            return;
        }
        if (data.type() == BlockEntityType.MOB_SPAWNER) {
            validateClassic(data.copyTagWithoutId(), lookup);
        } else if (data.type() == BlockEntityType.TRIAL_SPAWNER) {
            validateTrial(data.copyTagWithoutId(), lookup);
        }
    }

    /**
     * Entity ids are checked before the codecs parse, so an unknown id produces a translated
     * message naming it instead of a codec error.
     */
    public static void validateClassic(CompoundTag tag, HolderLookup.Provider lookup) {
        RegistryOps<Tag> ops = lookup.createSerializationContext(NbtOps.INSTANCE);
        validateSpawnDataTag(tag.get("SpawnData"));
        validatePotentials(tag.get("SpawnPotentials"));
        if (tag.contains("SpawnData")) {
            SpawnData.CODEC.parse(ops, tag.get("SpawnData")).getOrThrow();
        }
        if (tag.contains("SpawnPotentials")) {
            SpawnData.LIST_CODEC.parse(ops, tag.get("SpawnPotentials")).getOrThrow();
        }
        // The defaults act as the list of numeric keys to range-check; keys whose default is not
        // numeric, or that the tag lacks, are skipped.
        CompoundTag defaults = classicDefaults(lookup);
        for (String key : defaults.keySet()) {
            if (!(defaults.get(key) instanceof NumericTag) || !tag.contains(key)) {
                continue;
            }
            if (!(tag.get(key) instanceof NumericTag number)) {
                throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.spawnerdata.d16633fc89", key));
            }
            // Numeric fields must be whole numbers within the short range; only Delay may be -1.
            double value = number.doubleValue();
            int min = key.equals("Delay") ? -1 : 0;
            if (!Double.isFinite(value) || value != Math.rint(value) || value < min || value > Short.MAX_VALUE) {
                throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.spawnerdata.e70a0aa0ac", key));
            }
        }
        // Missing keys fall back to the default spawner's value, then to 0, so a tag that sets
        // only MaxSpawnDelay is still compared against the default minimum.
        int min = tag.getIntOr("MinSpawnDelay", defaults.getIntOr("MinSpawnDelay", 0));
        int max = tag.getIntOr("MaxSpawnDelay", defaults.getIntOr("MaxSpawnDelay", 0));
        if (max < min) {
            throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.spawnerdata.3eae4d653b"));
        }
    }

    /**
     * Runs the nested entity-id checks first, then parses the same flat tag with both the
     * full-config and state map codecs, since both read their fields from it.
     */
    public static void validateTrial(CompoundTag tag, HolderLookup.Provider lookup) {
        RegistryOps<Tag> ops = lookup.createSerializationContext(NbtOps.INSTANCE);
        for (String key : new String[]{"normal_config", "ominous_config"}) {
            // Potentials are walked only when a config is an inline compound; any other form is
            // left for the config codec to accept or reject.
            if (tag.get(key) instanceof CompoundTag config) {
                validatePotentials(config.get("spawn_potentials"));
            }
        }
        validateSpawnDataTag(tag.get("spawn_data"));
        TrialSpawner.FullConfig.MAP_CODEC.codec().parse(ops, tag).getOrThrow();
        TrialSpawnerStateData.Packed.MAP_CODEC.codec().parse(ops, tag).getOrThrow();
    }

    /**
     * A missing or non-list value is ignored here. For each compound entry its data compound is
     * checked, and other entries are left to the codec.
     */
    private static void validatePotentials(Tag tag) {
        if (!(tag instanceof ListTag list)) {
            return;
        }
        for (Tag entry : list) {
            if (entry instanceof CompoundTag weighted) {
                validateSpawnDataTag(weighted.get("data"));
            }
        }
    }

    /**
     * Acts only when the value is a compound holding a compound entity; anything else is left for
     * codec parsing.
     */
    private static void validateSpawnDataTag(Tag value) {
        if (value instanceof CompoundTag data && data.get("entity") instanceof CompoundTag entity) {
            validateEntityId(entity, 0);
        }
    }

    // Checks the entity id and those of its passengers, with a nesting limit.
    private static void validateEntityId(CompoundTag entity, int depth) {
        // The top entity is at depth 0, so up to 16 levels of passengers pass and a seventeenth
        // throws.
        if (depth > 16) {
            throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.spawnerdata.3286c388d0"));
        }
        // An absent id is allowed, but an id that is present and not a string throws. tryParse
        // returns null for malformed text, which is then reported the same way as an unregistered
        // id.
        if (entity.contains("id")) {
            String value = entity.getString("id").orElseThrow(() -> new IllegalArgumentException(EditorI18n.tr("cadeditor.message.spawnerdata.acaa8b80a5")));
            Identifier id = Identifier.tryParse(value);
            if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
                throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.spawnerdata.9469397c4a", value));
            }
        }
        // Entries in a passenger list that are not compounds are skipped rather than rejected.
        if (entity.get("Passengers") instanceof ListTag passengers) {
            for (Tag passenger : passengers) {
                if (passenger instanceof CompoundTag child) {
                    validateEntityId(child, depth + 1);
                }
            }
        }
    }
}
