/*
 * Exposes selected saved fields of a block entity's NBT as typed JSON views with schemas, and
 * applies JSON edits back to a copy of that NBT. Each supported block-entity type maps to one or
 * more named groups of keyed fields, and each field is paired with a vanilla codec. add reads
 * through that table, decoding NBT to JSON and attaching editor hints; apply checks edits against
 * the same table before encoding them back to NBT. Blocks with no group, inventory or read-only
 * view fall back to a generic schema both ways. Some types are checked further by loading the
 * edited tag into a copy of the block, and contentState then syncs block-state properties that
 * mirror stored content.
 */
package dev.pellano.editor.world;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorSessions;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.Nameable;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChiseledBookShelfBlock;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SculkSpreader;
import net.minecraft.world.level.block.StructureBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;
import net.minecraft.world.level.block.entity.BellBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.entity.ChiseledBookShelfBlockEntity;
import net.minecraft.world.level.block.entity.CommandBlockEntity;
import net.minecraft.world.level.block.entity.ConduitBlockEntity;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.minecraft.world.level.block.entity.DecoratedPotBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.entity.JigsawBlockEntity;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.entity.PotDecorations;
import net.minecraft.world.level.block.entity.SculkCatalystBlockEntity;
import net.minecraft.world.level.block.entity.SculkSensorBlockEntity;
import net.minecraft.world.level.block.entity.SculkShriekerBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.entity.StructureBlockEntity;
import net.minecraft.world.level.block.entity.TheEndGatewayBlockEntity;
import net.minecraft.world.level.block.entity.TrialSpawnerBlockEntity;
import net.minecraft.world.level.block.entity.vault.VaultBlockEntity;
import net.minecraft.world.level.block.entity.vault.VaultConfig;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.StructureMode;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * All methods are static and share no mutable state; the field table is rebuilt by fields() on
 * every call, so nothing is cached between requests.
 */
public final class BlockViews {
    private BlockViews() {}

    /**
     * True when the block gets any dedicated view. The generic view is shown only when this is
     * false, and apply refuses generic edits when it is true. An inventory alone counts, so a
     * container with no field group still skips the generic view.
     */
    public static boolean hasSpecialized(BlockEntity block) {
        return !fields(block).isEmpty() || WorldTarget.inventory(block) != null
                || block instanceof SpawnerBlockEntity || block instanceof TrialSpawnerBlockEntity
                || block instanceof SculkCatalystBlockEntity
                || block instanceof BellBlockEntity || block instanceof ConduitBlockEntity;
    }

    /**
     * One editable entry. key is the NBT path, where a dot means a nested compound (for example
     * "config.key_item"). codec converts between JSON and NBT. component marks data-component keys
     * whose "minecraft:" prefix is dropped in storage.
     */
    private record Field(String key, Codec<?> codec, boolean component) {}

    /**
     * Builds the group table from instanceof checks, so one block can match several groups; a
     * furnace that is also Nameable gets both "nameable" and "furnace". LinkedHashMap keeps
     * insertion order, which is the order add emits the views. Unlisted types get an empty map.
     */
    private static Map<String, List<Field>> fields(BlockEntity block) {
        LinkedHashMap<String, List<Field>> groups = new LinkedHashMap<>();
        // Any Nameable block gets CustomName, which nullable() lets an edit clear with JSON null.
        if (block instanceof Nameable) groups.put("nameable", List.of(f("CustomName", ComponentSerialization.CODEC)));
        if (block instanceof SignBlockEntity) groups.put("sign", List.of(
                f("front_text", SignText.DIRECT_CODEC),
                f("back_text", SignText.DIRECT_CODEC),
                f("is_waxed", Codec.BOOL)));
        if (block instanceof BannerBlockEntity) groups.put("banner", List.of(f("patterns", BannerPatternLayers.CODEC)));
        if (block instanceof BeehiveBlockEntity) groups.put("beehive", List.of(f("bees", BeehiveBlockEntity.Occupant.LIST_CODEC)));
        // Book is nullable like every ItemStack.CODEC field, and contentState mirrors changes to
        // it into the lectern's HAS_BOOK property.
        if (block instanceof LecternBlockEntity) groups.put("lectern", List.of(f("Book", ItemStack.CODEC), f("Page", Codec.INT)));
        if (block instanceof JukeboxBlockEntity) groups.put("jukebox", List.of(f("RecordItem", ItemStack.CODEC)));
        if (block instanceof DecoratedPotBlockEntity) groups.put("decorated_pot", List.of(f("sherds", PotDecorations.CODEC)));
        if (block instanceof ChiseledBookShelfBlockEntity) groups.put("chiseled_bookshelf", List.of(f("last_interacted_slot", Codec.INT)));
        if (block instanceof CommandBlockEntity) groups.put("command_block", List.of(
                f("Command", Codec.STRING), f("TrackOutput", Codec.BOOL), f("auto", Codec.BOOL), f("powered", Codec.BOOL)));
        // Any furnace subclass matches. All four timers use short storage, so both the schema and
        // apply hold them to the short range.
        if (block instanceof AbstractFurnaceBlockEntity) groups.put("furnace", List.of(
                f("cooking_time_spent", Codec.SHORT), f("cooking_total_time", Codec.SHORT),
                f("lit_time_remaining", Codec.SHORT), f("lit_total_time", Codec.SHORT)));
        if (block instanceof CrafterBlockEntity) groups.put("crafter", List.of(
                f("disabled_slots", Codec.INT_STREAM), f("triggered", CRAFTER_TRIGGERED)));
        // Both effect slots use the registry name codec. apply also limits them to effects listed
        // in BeaconBlockEntity.BEACON_EFFECTS, and Levels is refused as an edit.
        if (block instanceof BeaconBlockEntity) groups.put("beacon", List.of(
                f("primary_effect", BuiltInRegistries.MOB_EFFECT.holderByNameCodec()),
                f("secondary_effect", BuiltInRegistries.MOB_EFFECT.holderByNameCodec()),
                f("Levels", Codec.INT)));
        if (block instanceof HopperBlockEntity) groups.put("hopper", List.of(f("TransferCooldown", Codec.INT)));
        if (block instanceof BrewingStandBlockEntity) groups.put("brewing_stand", List.of(f("BrewTime", Codec.SHORT), f("Fuel", Codec.BYTE)));
        if (block instanceof CampfireBlockEntity) groups.put("campfire", List.of(
                f("CookingTimes", Codec.INT_STREAM), f("CookingTotalTimes", Codec.INT_STREAM)));
        // The skull fields are the only component entries here. Their keys carry the "minecraft:"
        // namespace, while get and put read and write "profile" and "custom_name".
        if (block instanceof SkullBlockEntity) groups.put("skull", List.of(
                new Field("minecraft:profile", DataComponents.PROFILE.codec(), true),
                new Field("minecraft:custom_name", DataComponents.CUSTOM_NAME.codec(), true)));
        if (block instanceof TheEndGatewayBlockEntity) groups.put("end_gateway", List.of(
                f("exit_portal", BlockPos.CODEC), f("ExactTeleport", Codec.BOOL), f("Age", Codec.LONG)));
        if (block instanceof StructureBlockEntity) groups.put("structure_block", List.of(
                f("name", Codec.STRING), f("author", Codec.STRING), f("metadata", Codec.STRING),
                f("posX", Codec.INT), f("posY", Codec.INT), f("posZ", Codec.INT),
                f("sizeX", Codec.INT), f("sizeY", Codec.INT), f("sizeZ", Codec.INT),
                f("rotation", Rotation.LEGACY_CODEC), f("mirror", Mirror.LEGACY_CODEC),
                f("mode", StructureMode.LEGACY_CODEC), f("ignoreEntities", Codec.BOOL),
                f("powered", Codec.BOOL), f("showair", Codec.BOOL), f("showboundingbox", Codec.BOOL),
                f("integrity", Codec.FLOAT), f("seed", Codec.LONG)));
        if (block instanceof JigsawBlockEntity) groups.put("jigsaw", List.of(
                f("name", Identifier.CODEC), f("target", Identifier.CODEC), f("pool", JigsawBlockEntity.POOL_CODEC),
                f("final_state", Codec.STRING), f("joint", JigsawBlockEntity.JointType.CODEC)));
        // "listener.event_delay" resolves to event_delay inside a "listener" compound.
        // NON_NEGATIVE_INT drives both the 0..Integer.MAX_VALUE schema and the matching check in
        // apply.
        if (block instanceof SculkSensorBlockEntity) groups.put("sculk_sensor", List.of(
                f("last_vibration_frequency", Codec.INT), f("listener.event_delay", ExtraCodecs.NON_NEGATIVE_INT)));
        if (block instanceof SculkShriekerBlockEntity) groups.put("sculk_shrieker", List.of(
                f("warning_level", Codec.INT), f("listener.event_delay", ExtraCodecs.NON_NEGATIVE_INT)));
        // Vault fields live under nested "config" and "server_data" compounds. effectiveTag fills
        // config values from the live VaultConfig when the tag lacks them, and rewarded_players is
        // shown but never accepted as an edit.
        if (block instanceof VaultBlockEntity) groups.put("vault", List.of(
                f("config.key_item", ItemStack.CODEC),
                f("config.loot_table", LootTable.KEY_CODEC),
                f("config.activation_range", Codec.DOUBLE),
                f("config.deactivation_range", Codec.DOUBLE),
                f("server_data.rewarded_players", UUIDUtil.CODEC_LINKED_SET)));
        return groups;
    }
    /**
     * fields() refers to this constant, but class initialisation runs before any static method is
     * called, so it is always set when used. It holds the same instance as Codec.BOOL, so every
     * identity check against Codec.BOOL also matches the crafter's "triggered" field.
     */
    private static final Codec<Boolean> CRAFTER_TRIGGERED = Codec.BOOL;

    /**
     * Whether apply accepts JSON null for the field, which removes the key; the same flag is
     * reported as the schema's "nullable". It covers every component field, every field using
     * ItemStack.CODEC (Book, RecordItem, config.key_item) and four keys by name.
     */
    private static boolean nullable(Field field) {
        return field.component || field.codec == ItemStack.CODEC
                || field.key.equals("exit_portal") || field.key.equals("CustomName")
                || field.key.equals("primary_effect") || field.key.equals("secondary_effect");
    }
    private static Field f(String key, Codec<?> codec) { return new Field(key, codec, false); }

    /**
     * Reads a field's raw tag, or null when it is absent.
     */
    private static Tag get(CompoundTag nbt, Field field) {
        // A dotted key splits only at the first dot, so "config.key_item" reads key_item inside
        // the "config" compound. A missing or non-compound parent gives null.
        if (field.key.contains(".")) {
            String[] path = field.key.split("\\.", 2);
            return nbt.getCompound(path[0]).map(parent -> parent.get(path[1])).orElse(null);
        }
        // The crafter saves "triggered" as an int, and it is shown here as a byte boolean so
        // Codec.BOOL can decode it. Only the value 1 is true: a stored 2 and a missing key both
        // give false.
        if (field.key.equals("triggered")) return ByteTag.valueOf(nbt.getInt("triggered").orElse(0) == 1);
        // Component keys drop the "minecraft:" prefix, so "minecraft:profile" is read from
        // "profile".
        return nbt.get(field.component ? field.key.substring("minecraft:".length()) : field.key);
    }

    /**
     * Writes a field's tag, or removes it when tag is null, using the same key mapping as get.
     */
    private static void put(CompoundTag nbt, Field field, Tag tag) {
        if (field.key.contains(".")) {
            String[] path = field.key.split("\\.", 2);
            // A missing parent compound is created. The parent is written back after the change so
            // that a new compound gets attached. Removing the last child leaves an empty parent in
            // place.
            CompoundTag parent = nbt.getCompound(path[0]).orElseGet(CompoundTag::new);
            if (tag == null) parent.remove(path[1]); else parent.put(path[1], tag);
            nbt.put(path[0], parent);
            return;
        }
        String key = field.component ? field.key.substring("minecraft:".length()) : field.key;
        // Turns the boolean back into the int form the crafter saves; any non-zero byte becomes 1.
        // A null tag skips this branch and removes the key below.
        if (field.key.equals("triggered") && tag instanceof ByteTag value) {
            nbt.putInt(key, value.byteValue() != 0 ? 1 : 0);
            return;
        }
        if (tag == null) nbt.remove(key); else nbt.put(key, tag);
    }

    /**
     * Works like get, but when a vault's tag lacks a field it falls back to the live config, so
     * the view shows the values the block actually uses. A stored tag always wins, and non-vault
     * blocks get get's result unchanged.
     */
    private static Tag effectiveTag(BlockEntity block, CompoundTag nbt, Field field, RegistryAccess access) {
        Tag tag = get(nbt, field);
        if (tag != null || !(block instanceof VaultBlockEntity vault)) return tag;
        VaultConfig config = vault.getConfig();
        return switch (field.key) {
            // An empty key item reports null, in line with the field's nullable rule. A non-empty
            // stack is encoded with registry-aware ops.
            case "config.key_item" -> config.keyItem().isEmpty() ? null
                    : ItemStack.CODEC.encodeStart(access.createSerializationContext(NbtOps.INSTANCE),
                    config.keyItem()).getOrThrow();
            case "config.loot_table" -> LootTable.KEY_CODEC.encodeStart(
                    access.createSerializationContext(NbtOps.INSTANCE), config.lootTable()).getOrThrow();
            case "config.activation_range" -> DoubleTag.valueOf(config.activationRange());
            case "config.deactivation_range" -> DoubleTag.valueOf(config.deactivationRange());
            // There is nothing in the config to derive this from, so an absent list shows as empty
            // rather than null.
            case "server_data.rewarded_players" -> new ListTag();
            default -> null;
        };
    }

    /**
     * Converts edit JSON to NBT by parsing it into the codec's value and encoding that again. Both
     * steps use registry-aware ops so registry ids resolve, and errors from either step surface as
     * "invalid_nbt" failures carrying the codec's message.
     */
    private static <T> Tag encode(Codec<T> codec, JsonElement json, RegistryAccess access) {
        T value = codec.parse(access.createSerializationContext(JsonOps.INSTANCE), json)
                .getOrThrow(s -> new EditorSessions.Failure("invalid_nbt", s));
        return codec.encodeStart(access.createSerializationContext(NbtOps.INSTANCE), value)
                .getOrThrow(s -> new EditorSessions.Failure("invalid_nbt", s));
    }

    private static boolean typedWire(Field field) {
        // Fields whose values may also be supplied as SNBT strings.
        return field.codec == ItemStack.CODEC
                || field.codec == BeehiveBlockEntity.Occupant.LIST_CODEC
                || field.codec == Codec.LONG;
    }
    /**
     * Normalises an SNBT-derived tag by parsing it and encoding it again through the same codec,
     * so the stored form matches what the codec itself writes. Invalid input fails as
     * "invalid_nbt".
     */
    private static <T> Tag canonicalTyped(Codec<T> codec, Tag input, RegistryAccess access) {
        RegistryOps<Tag> ops = access.createSerializationContext(NbtOps.INSTANCE);
        T value = codec.parse(ops, input).getOrThrow(s -> new EditorSessions.Failure("invalid_nbt", s));
        return codec.encodeStart(ops, value).getOrThrow(s -> new EditorSessions.Failure("invalid_nbt", s));
    }
    /**
     * Converts a stored tag to JSON for views and sign merges. Unlike encode, errors here are
     * thrown as the codec library's own exception, not as an editor failure.
     */
    private static <T> JsonElement decode(Codec<T> codec, Tag tag, RegistryAccess access) {
        T value = codec.parse(access.createSerializationContext(NbtOps.INSTANCE), tag).getOrThrow();
        return codec.encodeStart(access.createSerializationContext(JsonOps.INSTANCE), value).getOrThrow();
    }

    /**
     * Adds one row per view to views, keyed by group name. Each row holds "value", "snbt" and
     * "schema".
     */
    public static void add(JsonObject views, BlockEntity block, RegistryAccess access, CompoundTag nbt) {
        // The generic view appears only for blocks without dedicated views; specialised groups
        // follow in fields() order.
        if (!hasSpecialized(block)) {
            views.add("generic", GenericSchema.view("block_entity", BuiltInRegistries.BLOCK_ENTITY_TYPE
                    .getKey(block.getType()).toString(), nbt, access));
        }
        // A group's value lists every field, with JSON null where no tag exists, while its snbt
        // holds only the fields that had tags.
        fields(block).forEach((group, fields) -> {
            JsonObject groupValue = new JsonObject();
            CompoundTag subset = new CompoundTag();
            JsonObject properties = new JsonObject();
            for (Field field : fields) {
                // Uses effectiveTag rather than get, so vault config defaults show even when they
                // are not saved.
                Tag tag = effectiveTag(block, nbt, field, access);
                // When the saved tag has no patterns, the live banner's layers are encoded to JSON
                // and then to NBT, so an unsaved default still shows a value.
                if (tag == null && block instanceof BannerBlockEntity b && field.key.equals("patterns")) {
                    tag = encode(field.codec, BannerPatternLayers.CODEC.encodeStart(
                            access.createSerializationContext(JsonOps.INSTANCE), b.getPatterns()).getOrThrow(), access);
                }
                // The same fallback for decorated pot sherds, taken from the live decorations.
                if (tag == null && block instanceof DecoratedPotBlockEntity p && field.key.equals("sherds")) {
                    tag = encode(field.codec, PotDecorations.CODEC.encodeStart(
                            access.createSerializationContext(JsonOps.INSTANCE), p.getDecorations()).getOrThrow(),
                            access);
                }
                // An absent ExactTeleport shows as false. apply removes the key again when false
                // is written back, so the view and the stored form agree.
                if (tag == null && field.key.equals("ExactTeleport")) tag = ByteTag.valueOf(false);
                // decode runs for every present tag, so a stored value the codec rejects makes add
                // throw.
                groupValue.add(field.key, tag == null ? JsonNull.INSTANCE : decode(field.codec, tag, access));
                // For "triggered" the snbt keeps the saved int from the NBT instead of the boolean
                // byte made by get.
                if (tag != null) subset.put(field.key, field.key.equals("triggered") && nbt.get(field.key) != null
                        ? nbt.get(field.key).copy() : tag.copy());
                JsonObject schema = new JsonObject();
                // Later calls that use an existing property name replace the earlier value, so the
                // order of these checks decides the final hint. For example, a structure block's
                // posX first gets Integer bounds and then -48..48 further down.
                schema.addProperty("authority", "vanilla_codec_and_loadWithComponents");
                schema.addProperty("codec", field.codec.toString());
                schema.addProperty("nullable", nullable(field));
                if (typedWire(field)) schema.addProperty("wire_snbt", true);
                // Because CRAFTER_TRIGGERED is Codec.BOOL, this also marks "triggered" as boolean.
                if (field.codec == Codec.BOOL) schema.addProperty("type", "boolean");
                if (field.codec == Codec.STRING) schema.addProperty("type", "string");
                if (field.codec == Codec.INT) schema.addProperty("type", "integer");
                // Only the vault ranges use Codec.DOUBLE in the field table, which is why the
                // constraint text names them.
                if (field.codec == Codec.DOUBLE) {
                    schema.addProperty("type", "number");
                    schema.addProperty("min", -Double.MAX_VALUE);
                    schema.addProperty("max", Double.MAX_VALUE);
                    schema.addProperty("constraint", "config.activation_range <= config.deactivation_range; VaultConfig codec");
                }
                if (block instanceof VaultBlockEntity) {
                    if (field.key.equals("server_data.rewarded_players")) schema.addProperty("read_only", true);
                    if (field.key.equals("config.loot_table")) {
                        // Loot table ids come from the server's reloadable registries when the
                        // block sits in a server level, and from the passed access otherwise.
                        // candidates_available reports whether the lookup found the registry, and
                        // the ids are sorted for stable output.
                        var lookup = block.getLevel() instanceof ServerLevel level
                                ? level.getServer().reloadableRegistries().lookup() : access;
                        var registry = lookup.lookup(Registries.LOOT_TABLE);
                        JsonArray values = new JsonArray();
                        registry.ifPresent(tables -> tables.listElementIds().map(key -> key.identifier()
                                .toString()).sorted().forEach(values::add));
                        schema.add("candidates", values);
                        schema.addProperty("candidates_available", registry.isPresent());
                        schema.addProperty("candidate_source", "server reloadable LOOT_TABLE registry when available; resource keys may reference absent tables");
                    }
                    if (field.key.equals("config.key_item")) schema.addProperty("candidate_source",
                            "ItemStack.CODEC + runtime ITEM registry; same item picker as other stack fields");
                }
                // Dotted keys record their nested storage path. Component keys record their stored
                // key without the namespace further down.
                if (field.key.contains(".")) schema.addProperty("saved_path", field.key);
                if (field.codec == ExtraCodecs.NON_NEGATIVE_INT) {
                    schema.addProperty("type", "integer");
                    schema.addProperty("min", 0);
                    schema.addProperty("max", Integer.MAX_VALUE);
                }
                if (field.component) schema.addProperty("saved_path", field.key.substring("minecraft:".length()));
                if (field.codec == BeehiveBlockEntity.Occupant.LIST_CODEC) {
                    schema.addProperty("vanilla_max_occupants", 3);
                }
                // Short and byte fields report their storage type's full range; apply enforces the
                // same bounds with requireInteger.
                if (field.codec == Codec.SHORT) {
                    schema.addProperty("min", Short.MIN_VALUE);
                    schema.addProperty("max", Short.MAX_VALUE);
                    schema.addProperty("bounds", "NBT short storage; vanilla loader validates semantics");
                }
                if (field.codec == Codec.BYTE) {
                    schema.addProperty("min", Byte.MIN_VALUE);
                    schema.addProperty("max", Byte.MAX_VALUE);
                }
                if (field.codec == Codec.INT) {
                    schema.addProperty("min", Integer.MIN_VALUE);
                    schema.addProperty("max", Integer.MAX_VALUE);
                }
                // Replaces the Integer bounds set above with -1 through the last slot index, so a
                // six-slot inventory gives a max of 5.
                if (block instanceof ChiseledBookShelfBlockEntity && field.key.equals("last_interacted_slot")) {
                    schema.addProperty("min", -1);
                    schema.addProperty("max", WorldTarget.inventory(block).size() - 1);
                    schema.addProperty("bounds", "runtime container slots or vanilla no-interaction sentinel");
                }
                // Records the length of the stored array, and apply requires edits to keep that
                // length. A missing or non-array tag adds no length.
                if (field.codec == Codec.INT_STREAM && tag instanceof IntArrayTag array) schema.addProperty("length", array.getAsIntArray().length);
                // Sign sides always carry exactly four lines. colors lists every DyeColor name,
                // which are the only values requireColors accepts.
                if (field.codec == SignText.DIRECT_CODEC) {
                    schema.addProperty("messages_length", 4);
                    JsonArray colors = new JsonArray();
                    for (DyeColor color : DyeColor.values()) colors.add(color.getName());
                    schema.add("colors", colors);
                }
                // Levels is computed by the game and refused by apply. Effect candidates are the
                // distinct effects across every beacon tier, encoded with the codec the field
                // itself uses.
                if (block instanceof BeaconBlockEntity) {
                    if (field.key.equals("Levels")) {
                        schema.addProperty("read_only", true);
                        schema.addProperty("source", "vanilla pyramid calculation");
                    } else if (field.key.equals("primary_effect") || field.key.equals("secondary_effect")) {
                        JsonArray candidates = new JsonArray();
                        BeaconBlockEntity.BEACON_EFFECTS.stream().flatMap(Collection::stream).distinct()
                                .forEach(effect -> candidates.add(BuiltInRegistries.MOB_EFFECT.holderByNameCodec()
                                        .encodeStart(access.createSerializationContext(JsonOps.INSTANCE), effect)
                                        .getOrThrow()));
                        schema.add("candidates", candidates);
                        schema.addProperty("candidate_source", "BeaconBlockEntity.BEACON_EFFECTS + MOB_EFFECT registry");
                    }
                }
                // disabled_slots drops the array length, since any subset of slots may be listed.
                // It states instead that indices are unique, lie within the container and must
                // point at empty slots, matching apply's checks.
                if (block instanceof CrafterBlockEntity crafter) {
                    if (field.key.equals("disabled_slots")) {
                        schema.remove("length");
                        schema.addProperty("type", "array");
                        schema.addProperty("item_min", 0);
                        schema.addProperty("item_max", crafter.getContainerSize() - 1);
                        schema.addProperty("unique_items", true);
                        schema.addProperty("empty_slots_only", true);
                    }
                    if (field.key.equals("triggered")) {
                        schema.addProperty("type", "boolean");
                        schema.addProperty("saved_type", "int");
                    }
                }
                // Applies to Age and seed. Long and float bounds are hints only; apply enforces
                // long range and float finiteness separately.
                if (field.codec == Codec.LONG) {
                    schema.addProperty("type", "integer");
                    schema.addProperty("min", Long.MIN_VALUE);
                    schema.addProperty("max", Long.MAX_VALUE);
                    schema.addProperty("precision", "JSON integer; use lossless JSON for values beyond 2^53");
                }
                if (field.codec == Codec.FLOAT) {
                    schema.addProperty("type", "number");
                    schema.addProperty("min", -Float.MAX_VALUE);
                    schema.addProperty("max", Float.MAX_VALUE);
                }
                // Structure pos and size keys replace the Integer bounds with -48..48 for pos and
                // 0..48 for size, the same ranges apply checks.
                if (block instanceof StructureBlockEntity && (field.key.startsWith("pos") || field.key.startsWith("size"))) {
                    schema.addProperty("min", field.key.startsWith("pos") ? -48 : 0);
                    schema.addProperty("max", field.key.startsWith("pos") ? 48 : 48);
                }
                // Enum candidates come from encoding every constant with the field's codec, so
                // they are exactly the strings that codec accepts.
                if (field.codec == Rotation.LEGACY_CODEC) candidates(schema, Rotation.LEGACY_CODEC, Rotation.values(), access);
                if (field.codec == Mirror.LEGACY_CODEC) candidates(schema, Mirror.LEGACY_CODEC, Mirror.values(), access);
                if (field.codec == StructureMode.LEGACY_CODEC) candidates(schema, StructureMode.LEGACY_CODEC, StructureMode.values(), access);
                if (field.codec == JigsawBlockEntity.JointType.CODEC) candidates(schema, JigsawBlockEntity.JointType.CODEC, JigsawBlockEntity.JointType.values(), access);
                // exit_portal is shown as a three-element coordinate array, and apply requires
                // exactly three integers.
                if (field.codec == BlockPos.CODEC) {
                    schema.addProperty("type", "array");
                    schema.addProperty("length", 3);
                    schema.addProperty("bounds", "BlockPos.CODEC + Level.isInSpawnableBounds; vanilla loader retention");
                }
                properties.add(field.key, schema);
            }
            JsonObject schema = new JsonObject();
            schema.add("fields", properties);
            // The base color comes from the live banner, not from the NBT, and is reported at
            // group level rather than as a field.
            if (block instanceof BannerBlockEntity banner) schema.addProperty("base_color", banner.getBaseColor().getName());
            // Points editors to the container slots path for bookshelf items, which this group
            // does not cover.
            if (block instanceof ChiseledBookShelfBlockEntity) schema.addProperty("items_write_path", "container.slots");
            JsonObject row = new JsonObject();
            row.add("value", groupValue);
            row.addProperty("snbt", subset.toString());
            row.add("schema", schema);
            views.add(group, row);
        });
        // Catalyst cursors are decoded with the cursor list codec, and a missing tag shows as an
        // empty array. Like the bell and conduit below, this view goes through readOnly, and apply
        // has no group for it.
        if (block instanceof SculkCatalystBlockEntity) {
            JsonObject value = new JsonObject();
            Tag cursors = nbt.get("cursors");
            value.add("cursors", cursors == null ? new JsonArray()
                    : decode(SculkSpreader.ChargeCursor.CODEC.listOf(), cursors, access));
            readOnly(views, "sculk_catalyst", value,
                    "SculkSpreader.ChargeCursor.CODEC; live spread cursors", nbt);
        }
        // Bell values are read from the live object, not from NBT.
        if (block instanceof BellBlockEntity bell) {
            JsonObject value = new JsonObject();
            value.addProperty("ticks", bell.ticks);
            value.addProperty("shaking", bell.shaking);
            readOnly(views, "bell", value,
                    "Runtime only; vanilla BellBlockEntity has no saved timer fields", nbt);
        }
        // Target is converted from NBT to JSON generically, without a codec. Active and Hunting
        // come from the live conduit.
        if (block instanceof ConduitBlockEntity conduit) {
            JsonObject value = new JsonObject();
            Tag target = nbt.get("Target");
            value.add("Target", target == null ? JsonNull.INSTANCE
                    : NbtOps.INSTANCE.convertTo(JsonOps.INSTANCE, target));
            value.addProperty("Active", conduit.isActive());
            value.addProperty("Hunting", conduit.isHunting());
            readOnly(views, "conduit", value,
                    "Target is saved entity reference; Active/Hunting are live runtime state", nbt);
        }
    }

    /**
     * Builds a row shaped like the group rows, but each field is flagged read-only with the shared
     * source text. A field is nullable only when its current value is JSON null, and snbt is the
     * whole block tag rather than a subset.
     */
    private static void readOnly(JsonObject views, String group, JsonObject value,
                                 String source, CompoundTag nbt) {
        JsonObject properties = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : value.entrySet()) {
            JsonObject field = new JsonObject();
            field.addProperty("read_only", true);
            field.addProperty("nullable", entry.getValue().isJsonNull());
            field.addProperty("source", source);
            properties.add(entry.getKey(), field);
        }
        JsonObject schema = new JsonObject();
        schema.add("fields", properties);
        JsonObject row = new JsonObject();
        row.add("value", value);
        row.add("schema", schema);
        row.addProperty("snbt", nbt.toString());
        views.add(group, row);
    }

    /**
     * Lists every given value encoded to JSON with the codec, so candidates match the codec's
     * saved strings.
     */
    private static <T> void candidates(JsonObject schema, Codec<T> codec, T[] values, RegistryAccess access) {
        JsonArray candidates = new JsonArray();
        for (T value : values) candidates.add(codec.encodeStart(access.createSerializationContext(JsonOps.INSTANCE), value).getOrThrow());
        schema.add("candidates", candidates);
        schema.addProperty("candidate_source", "runtime vanilla enum + saving codec");
    }

    /**
     * Convenience overload with no SNBT-typed values.
     */
    public static CompoundTag apply(BlockEntity block, CompoundTag nbt, JsonObject edits, RegistryAccess access) {
        return apply(block, nbt, edits, new JsonObject(), access);
    }

    /**
     * Returns the edited tag. edits maps group to field to JSON, and typed can supply SNBT strings
     * for some of the same fields. Every check throws, so one bad field aborts the whole request.
     */
    public static CompoundTag apply(BlockEntity block, CompoundTag nbt, JsonObject edits, JsonObject typed,
                                    RegistryAccess access) {
        // Every typed group and entry needs a matching entry in edits, and every typed value must
        // be a JSON string. For example, typed {"lectern":{"Book":"..."}} needs edits
        // {"lectern":{"Book": ...}}, whose JSON is then replaced by the decoded SNBT.
        for (Map.Entry<String, JsonElement> group : typed.entrySet()) {
            if (!edits.has(group.getKey()) || !edits.get(group.getKey()).isJsonObject()
                    || !group.getValue().isJsonObject()) {
                throw new EditorSessions.Failure("invalid_request", EditorI18n.tr("cadeditor.message.blockviews.3805f36d25", group.getKey()));
            }
            for (Map.Entry<String, JsonElement> entry : group.getValue().getAsJsonObject().entrySet()) {
                if (!edits.getAsJsonObject(group.getKey()).has(entry.getKey())
                        || !entry.getValue().isJsonPrimitive() || !entry.getValue().getAsJsonPrimitive().isString()) {
                    throw new EditorSessions.Failure("invalid_request", EditorI18n.tr("cadeditor.message.blockviews.40387cc540", entry.getKey()));
                }
            }
        }
        // The generic path stands alone. It forbids typed values, needs "generic" to be the only
        // group and is refused for blocks with specialised views; that last case throws
        // IllegalArgumentException rather than an editor failure.
        if (edits.has("generic")) {
            if (!typed.isEmpty()) throw new EditorSessions.Failure("invalid_request", EditorI18n.tr("cadeditor.message.blockviews.f58f640af6"));
            if (hasSpecialized(block) || edits.size() != 1) {
                throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.blockviews.3a19cb1854"));
            }
            // GenericSchema receives the registry key of the block-entity type as a string.
            CompoundTag next = GenericSchema.apply("block_entity", BuiltInRegistries.BLOCK_ENTITY_TYPE
                    .getKey(block.getType()).toString(), nbt, edits.getAsJsonObject("generic"), access);
            // The edited tag must survive loading into a copy of the block and saving again.
            GenericSchema.requireRetained(next, GenericSchema.saveBlock(WorldTarget.copyBlock(block, next, access),
                    access));
            return next;
        }
        // Edits go into a copy, so a failure part-way leaves the caller's tag as it was.
        CompoundTag result = nbt.copy();
        Map<String, List<Field>> groups = fields(block);
        for (Map.Entry<String, JsonElement> group : edits.entrySet()) {
            // Only groups that fields() builds for this block are accepted; "generic" never
            // reaches here because that path returned above.
            List<Field> allowed = groups.get(group.getKey());
            if (allowed == null || !group.getValue().isJsonObject()) {
                throw new EditorSessions.Failure("invalid_request", EditorI18n.tr("cadeditor.message.blockviews.ef82263e17", group.getKey()));
            }
            for (Map.Entry<String, JsonElement> entry : group.getValue().getAsJsonObject().entrySet()) {
                // Field keys must match exactly within the group, so an unknown key fails before
                // anything is written for it.
                Field field = allowed.stream().filter(f -> f.key.equals(entry.getKey())).findFirst()
                        .orElseThrow(() -> new EditorSessions.Failure("invalid_request",
                                EditorI18n.tr("cadeditor.message.blockviews.a22f1312c8", entry.getKey())));
                JsonElement json = entry.getValue();
                Tag typedValue = null;
                // A typed value is accepted only for typedWire fields. It is parsed from SNBT,
                // normalised and decoded to JSON so the later checks see the same shape as a JSON
                // edit, while its NBT is reused as is at encoding.
                if (typed.has(group.getKey()) && typed.getAsJsonObject(group.getKey()).has(field.key)) {
                    if (!typedWire(field)) {
                        throw new EditorSessions.Failure("invalid_request", EditorI18n.tr("cadeditor.message.blockviews.411da34de9", field.key));
                    }
                    typedValue = canonicalTyped(field.codec, WorldNbt.parseValue(typed.getAsJsonObject(group.getKey())
                            .get(field.key).getAsString()), access);
                    json = decode(field.codec, typedValue, access);
                }
                // The two fields the schema marks read-only are refused here, before any null
                // handling.
                if (block instanceof VaultBlockEntity && field.key.equals("server_data.rewarded_players")) {
                    throw new EditorSessions.Failure("invalid_request", EditorI18n.tr("cadeditor.message.blockviews.3634244ef5"));
                }
                if (block instanceof BeaconBlockEntity && field.key.equals("Levels")) {
                    throw new EditorSessions.Failure("invalid_request", EditorI18n.tr("cadeditor.message.blockviews.9b73a911f2"));
                }
                // A non-null beacon effect must appear in some beacon tier. Parsing it first turns
                // an unknown id into an "invalid_nbt" failure.
                if (block instanceof BeaconBlockEntity
                        && (field.key.equals("primary_effect") || field.key.equals("secondary_effect"))
                        && !json.isJsonNull()) {
                    Holder<MobEffect> effect = BuiltInRegistries.MOB_EFFECT
                            .holderByNameCodec().parse(access.createSerializationContext(JsonOps.INSTANCE), json)
                            .getOrThrow(s -> new EditorSessions.Failure("invalid_nbt", s));
                    if (BeaconBlockEntity.BEACON_EFFECTS.stream().flatMap(Collection::stream)
                            .noneMatch(effect::equals)) {
                        throw new EditorSessions.Failure("invalid_nbt", EditorI18n.tr("cadeditor.message.blockviews.234879c2b2"));
                    }
                }
                // JSON null removes the key and is allowed only for nullable fields; every later
                // check and merge is skipped for it.
                if (json.isJsonNull()) {
                    if (!nullable(field)) {
                        throw new EditorSessions.Failure("invalid_nbt", EditorI18n.tr("cadeditor.message.blockviews.b7aaa17174", field.key));
                    }
                    put(result, field, null);
                    continue;
                }
                // The checks below run in order and each throws on its own failure. Several can
                // apply to one field; a structure block's posX, for instance, passes the pos range
                // and then the plain int range.
                if (field.codec == SignText.DIRECT_CODEC) requireSignSide(json, access);
                if (field.codec == Codec.DOUBLE && (!json.isJsonPrimitive() || !json.getAsJsonPrimitive().isNumber()
                        || !Double.isFinite(json.getAsDouble()))) {
                    throw new EditorSessions.Failure("invalid_nbt", EditorI18n.tr("cadeditor.message.blockviews.eb46565f5e"));
                }
                // Event delays must be whole numbers from 0 to Integer.MAX_VALUE, and long fields
                // must fit a long.
                if (field.codec == ExtraCodecs.NON_NEGATIVE_INT) requireInteger(json, 0, Integer.MAX_VALUE);
                if (field.codec == Codec.LONG) requireInteger(json, Long.MIN_VALUE, Long.MAX_VALUE);
                if (field.codec == Codec.FLOAT && (!json.isJsonPrimitive()
                        || !json.getAsJsonPrimitive().isNumber()
                        || !Float.isFinite(json.getAsFloat()))) {
                    throw new EditorSessions.Failure("invalid_nbt", EditorI18n.tr("cadeditor.message.blockviews.2dbc50d358"));
                }
                if (field.codec == Codec.STRING && (!json.isJsonPrimitive() || !json.getAsJsonPrimitive().isString())) {
                    throw new EditorSessions.Failure("invalid_nbt", EditorI18n.tr("cadeditor.message.blockviews.5fe8f75e3b"));
                }
                // exit_portal must be exactly three integer coordinates before the codec sees it.
                if (field.codec == BlockPos.CODEC) {
                    if (!json.isJsonArray() || json.getAsJsonArray().size() != 3) {
                        throw new EditorSessions.Failure("invalid_nbt", EditorI18n.tr("cadeditor.message.blockviews.07cc158401"));
                    }
                    for (JsonElement coordinate : json.getAsJsonArray()) {
                        requireInteger(coordinate, Integer.MIN_VALUE, Integer.MAX_VALUE);
                    }
                }
                if (block instanceof StructureBlockEntity && (field.key.startsWith("pos") || field.key.startsWith("size"))) {
                    requireInteger(json, field.key.startsWith("pos") ? -48 : 0, field.key.startsWith("pos") ? 48 : 48);
                }
                if (field.codec == Codec.SHORT) requireInteger(json, Short.MIN_VALUE, Short.MAX_VALUE);
                if (field.codec == Codec.BYTE) requireInteger(json, Byte.MIN_VALUE, Byte.MAX_VALUE);
                if (field.codec == Codec.INT) requireInteger(json, Integer.MIN_VALUE, Integer.MAX_VALUE);
                // The slot must be -1 or a valid index into the live inventory, so six slots allow
                // -1..5.
                if (block instanceof ChiseledBookShelfBlockEntity && field.key.equals("last_interacted_slot")) {
                    requireInteger(json, -1, WorldTarget.inventory(block).size() - 1);
                }
                // Values must be real JSON booleans, so 0 and "true" are rejected; this covers
                // "triggered" too.
                if ((field.codec == Codec.BOOL || field.codec == CRAFTER_TRIGGERED)
                        && (!json.isJsonPrimitive() || !json.getAsJsonPrimitive().isBoolean())) {
                    throw new EditorSessions.Failure("invalid_nbt", EditorI18n.tr("cadeditor.message.blockviews.8edef46d42"));
                }
                // The crafter is rebuilt from the tag being edited so its items can be inspected.
                // Every index must be in range, appear once and point at an empty slot, and the
                // TreeSet then yields a sorted list, so [5, 1] is stored as [1, 5].
                if (block instanceof CrafterBlockEntity && field.key.equals("disabled_slots")) {
                    if (!json.isJsonArray()) throw new EditorSessions.Failure("invalid_nbt", EditorI18n.tr("cadeditor.message.blockviews.bd47ea67d0"));
                    CrafterBlockEntity crafter = (CrafterBlockEntity) WorldTarget.copyBlock(block, result, access);
                    TreeSet<Integer> slots = new TreeSet<>();
                    for (JsonElement slot : json.getAsJsonArray()) {
                        requireInteger(slot, 0, crafter.getContainerSize() - 1);
                        int index = slot.getAsInt();
                        // add returns false for a repeated index, so duplicates and occupied slots
                        // fail with the same message.
                        if (!slots.add(index) || !crafter.getItem(index).isEmpty()) {
                            throw new EditorSessions.Failure("invalid_nbt", EditorI18n.tr("cadeditor.message.blockviews.8edffbf11b"));
                        }
                    }
                    JsonArray sorted = new JsonArray();
                    slots.forEach(sorted::add);
                    json = sorted;
                }
                // Other int arrays must keep their stored length: a four-entry array accepts only
                // four integers. When no array is stored, any length passes.
                if (field.codec == Codec.INT_STREAM && !(block instanceof CrafterBlockEntity)) {
                    Tag original = get(result, field);
                    if (!json.isJsonArray() || original instanceof IntArrayTag array
                            && array.getAsIntArray().length != json.getAsJsonArray().size()) {
                        throw new EditorSessions.Failure("invalid_nbt", EditorI18n.tr("cadeditor.message.blockviews.5190721c12"));
                    }
                    for (JsonElement element : json.getAsJsonArray()) {
                        requireInteger(element, Integer.MIN_VALUE, Integer.MAX_VALUE);
                    }
                }
                // A partial sign side is merged onto the stored one, so {"color":"red"} keeps the
                // existing lines, and the merged object is then encoded whole. requireSignSide
                // above checked only the keys that were sent.
                if (field.codec == SignText.DIRECT_CODEC && json.isJsonObject() && get(result, field) != null) {
                    JsonObject merged = decode(field.codec, get(result, field), access).getAsJsonObject();
                    json.getAsJsonObject().entrySet().forEach(e -> merged.add(e.getKey(), e.getValue()));
                    json = merged;
                }
                // Colour checking runs after the merge, so the stored colours are checked again as
                // well.
                if (field.codec == SignText.DIRECT_CODEC || field.codec == BannerPatternLayers.CODEC) requireColors(json);
                // A typed value is used directly; otherwise the JSON is encoded through the
                // field's codec.
                Tag encoded = typedValue != null ? typedValue : encode(field.codec, json, access);
                // Values equal to the empty default remove the key instead of being stored: an
                // empty banner pattern list, an empty pot decoration and, below, a false
                // ExactTeleport.
                if (field.codec == BannerPatternLayers.CODEC
                        && encoded instanceof ListTag list && list.isEmpty()) encoded = null;
                // The pot check decodes the freshly encoded tag and compares it with
                // PotDecorations.EMPTY.
                if (field.codec == PotDecorations.CODEC && PotDecorations.CODEC.parse(access.createSerializationContext(NbtOps.INSTANCE), encoded)
                        .getOrThrow().equals(PotDecorations.EMPTY)) {
                    encoded = null;
                }
                if (block instanceof TheEndGatewayBlockEntity
                        && field.key.equals("ExactTeleport") && !json.getAsBoolean()) {
                    encoded = null;
                }
                // A non-empty record must carry the jukebox-playable component, while an empty
                // stack is allowed.
                if (block instanceof JukeboxBlockEntity && field.key.equals("RecordItem") && encoded != null) {
                    ItemStack next = ItemStack.CODEC.parse(access.createSerializationContext(NbtOps.INSTANCE), encoded).getOrThrow();
                    if (!next.isEmpty() && !next.has(DataComponents.JUKEBOX_PLAYABLE)) {
                        throw new EditorSessions.Failure("invalid_nbt", EditorI18n.tr("cadeditor.ui.worldview.9c81f8c837"));
                    }
                }
                put(result, field, encoded);
            }
        }
        // When the record differs from the original tag, the song progress counter is removed so
        // progress from the previous record is not kept.
        if (block instanceof JukeboxBlockEntity && !Objects.equals(nbt.get("RecordItem"), result.get("RecordItem"))) {
            result.remove("ticks_since_song_started");
        }
        // Rejects any edit that changes sign text on a sign that is waxed both before and after.
        requireUnwaxed(block, nbt, result);
        // For these types the edited tag is loaded into a copy of the block and saved, and
        // WorldNbt.requireEditedFieldsRetained compares that saved form with the edit.
        if (block instanceof TheEndGatewayBlockEntity || block instanceof StructureBlockEntity
                || block instanceof JigsawBlockEntity || block instanceof SculkSensorBlockEntity
                || block instanceof SculkShriekerBlockEntity) {
            WorldNbt.requireEditedFieldsRetained(nbt, result,
                    WorldTarget.copyBlock(block, result, access).saveWithFullMetadata(access));
        }
        // Runs only when the vault group was edited. baseline is built from the original tag so
        // that effectiveTag can fall back to its config for fields missing from result.
        if (block instanceof VaultBlockEntity && edits.has("vault")) {
            // Config values must survive loading into a copy of the block; edited
            // fields are then taken from that copy's saved form.
            BlockEntity baseline = WorldTarget.copyBlock(block, nbt, access);
            BlockEntity copy = WorldTarget.copyBlock(block, result, access);
            CompoundTag saved = copy.saveWithFullMetadata(access);
            JsonObject changes = edits.getAsJsonObject("vault");
            for (Field field : groups.get("vault")) {
                if (!field.key.startsWith("config.")) continue;
                // The expected value is null for a field edited to null; otherwise it is result's
                // tag or, if that is absent, the baseline config value. It must equal what the
                // reloaded copy reports, or the edit fails naming the field.
                Tag expected = changes.has(field.key) && changes.get(field.key).isJsonNull()
                        ? null : effectiveTag(baseline, result, field, access);
                if (!Objects.equals(expected, effectiveTag(copy, saved,
                        field, access))) {
                    throw new EditorSessions.Failure("invalid_nbt",
                            EditorI18n.tr("cadeditor.message.blockviews.f2ca6a81a9", field.key));
                }
            }
            // Edited vault fields are then replaced with the copy's saved form, so result stores
            // exactly what the game writes; unedited fields stay as they were.
            for (Field field : groups.get("vault")) {
                if (changes.has(field.key)) put(result, field, get(saved, field));
            }
        }
        return result;
    }

    /**
     * Accepts only JSON numbers that are whole and within [min, max], compared as BigDecimal so
     * long-sized and huge values are not rounded. stripTrailingZeros lets 3.0 pass and makes 2.5
     * fail (scale 1), and 1E+2 gets scale -2 and passes as 100.
     */
    private static void requireInteger(JsonElement value, long min, long max) {
        try {
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
                throw new IllegalArgumentException();
            }
            BigDecimal number = value.getAsBigDecimal();
            if (number.compareTo(BigDecimal.valueOf(min)) < 0
                    || number.compareTo(BigDecimal.valueOf(max)) > 0
                    || number.stripTrailingZeros().scale() > 0) {
                throw new IllegalArgumentException();
            }
        } catch (RuntimeException e) {
            // Any runtime error, including a non-number or a parse error, becomes a single
            // "invalid_nbt" failure that quotes the bounds.
            throw new EditorSessions.Failure("invalid_nbt", EditorI18n.tr("cadeditor.message.blockviews.d97cd46d21", min, max));
        }
    }

    /**
     * Fails only when is_waxed is true in both tags and either text side differs. An edit that
     * sets is_waxed to false in the same request may therefore change the text.
     */
    public static void requireUnwaxed(BlockEntity block, CompoundTag before, CompoundTag after) {
        if (block instanceof SignBlockEntity
                && before.getBoolean("is_waxed").orElse(false)
                && after.getBoolean("is_waxed").orElse(false)
                && (!Objects.equals(before.get("front_text"), after.get("front_text"))
                || !Objects.equals(before.get("back_text"), after.get("back_text")))) {
            throw new EditorSessions.Failure("sign_waxed", EditorI18n.tr("cadeditor.message.blockviews.b33520c5fd"));
        }
    }

    /**
     * Checks only the keys that were sent. Unknown keys fail, has_glowing_text must be a boolean,
     * and messages or filtered_messages must hold exactly four lines. Colour is left to
     * requireColors.
     */
    private static void requireSignSide(JsonElement value, RegistryAccess access) {
        if (!value.isJsonObject()) throw new EditorSessions.Failure("invalid_nbt", EditorI18n.tr("cadeditor.message.blockviews.7fe70368e1"));
        for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
            if (!Set.of("messages", "filtered_messages", "color", "has_glowing_text")
                    .contains(entry.getKey())) {
                throw new EditorSessions.Failure("invalid_nbt", EditorI18n.tr("cadeditor.message.blockviews.f149b672a1", entry.getKey()));
            }
            if (entry.getKey().equals("has_glowing_text") && (!entry.getValue().isJsonPrimitive()
                    || !entry.getValue().getAsJsonPrimitive().isBoolean())) {
                throw new EditorSessions.Failure("invalid_nbt", EditorI18n.tr("cadeditor.message.blockviews.77e86510c6"));
            }
            if (entry.getKey().equals("messages") || entry.getKey().equals("filtered_messages")) {
                if (!entry.getValue().isJsonArray() || entry.getValue().getAsJsonArray().size() != 4) {
                    throw new EditorSessions.Failure("invalid_nbt", EditorI18n.tr("cadeditor.message.blockviews.ae8ead4cb8", 4));
                }
                // Each line goes through the component codec only to reject bad text early; the
                // encoded result is discarded.
                for (JsonElement line : entry.getValue().getAsJsonArray()) encode(ComponentSerialization.CODEC, line, access);
            }
        }
    }

    /**
     * Walks arrays and objects recursively, and every "color" member must be a primitive matching
     * a DyeColor name. The contents of messages and filtered_messages are skipped, so colour keys
     * inside text lines are not held to the dye list.
     */
    private static void requireColors(JsonElement json) {
        if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(BlockViews::requireColors);
        } else if (json.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                if (entry.getKey().equals("color")) {
                    if (!entry.getValue().isJsonPrimitive() || Arrays.stream(DyeColor.values())
                            .noneMatch(c -> c.getName().equals(entry.getValue().getAsString()))) {
                        throw new EditorSessions.Failure("invalid_nbt", EditorI18n.tr("cadeditor.message.blockviews.0bbb11ca46", entry.getValue()));
                    }
                } else if (!entry.getKey().equals("messages") && !entry.getKey().equals("filtered_messages")) {
                    requireColors(entry.getValue());
                }
            }
        }
    }

    /**
     * Returns state with properties updated for content that changed between before and after, or
     * state unchanged. Each value is read from a copy loaded with after, so it follows the saved
     * data. The first three branches return at once, so at most one of them applies per call.
     */
    public static BlockState contentState(BlockEntity source, CompoundTag before,
                                          CompoundTag after, BlockState state, RegistryAccess access) {
        // A changed mode sets the block's MODE property from the mode the copy decoded.
        if (source instanceof StructureBlockEntity && !Objects.equals(before.get("mode"), after.get("mode"))) {
            return state.setValue(StructureBlock.MODE,
                    ((StructureBlockEntity) WorldTarget.copyBlock(source, after, access)).getMode());
        }
        // HAS_BOOK becomes false when the copy's book is empty, for example after Book was edited
        // to null.
        if (source instanceof LecternBlockEntity && !Objects.equals(before.get("Book"), after.get("Book"))) {
            return state.setValue(LecternBlock.HAS_BOOK,
                    !((LecternBlockEntity) WorldTarget.copyBlock(source, after, access)).getBook().isEmpty());
        }
        // HAS_RECORD follows slot 0 of the copy's inventory.
        if (source instanceof JukeboxBlockEntity && !Objects.equals(before.get("RecordItem"), after.get("RecordItem"))) {
            return state.setValue(JukeboxBlock.HAS_RECORD,
                    !WorldTarget.inventory(WorldTarget.copyBlock(source, after, access)).get(0).isEmpty());
        }
        // Each slot's occupied property is set from the copy's items. The loop indexes the
        // property list by slot, so it relies on both lists having the same order and size.
        if (source instanceof ChiseledBookShelfBlockEntity && !Objects.equals(before.get("Items"), after.get("Items"))) {
            WorldTarget.Inventory items = WorldTarget.inventory(WorldTarget.copyBlock(source, after, access));
            List<BooleanProperty> properties = ChiseledBookShelfBlock.SLOT_OCCUPIED_PROPERTIES;
            for (int i = 0; i < items.size(); i++) {
                state = state.setValue(properties.get(i), !items.get(i).isEmpty());
            }
        }
        return state;
    }
}
