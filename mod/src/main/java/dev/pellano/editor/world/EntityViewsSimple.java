/*
 * Builds the editable vanilla save-data sections for several entity kinds and uses them to produce
 * JSON views, JSON schemas and validated writes into an entity's CompoundTag. The sections method
 * is the shared table behind all three: it maps each section name to NBT keys, and gives each key
 * a codec, a type label and whether null is allowed. Numeric codecs are chosen from the tag type
 * that the given save data currently holds, so the same table describes what may be read and what
 * may be written. Owner, team and leash are handled outside that table: team and leash are
 * read-only, and owner only applies to tamable animals.
 */
package dev.pellano.editor.world;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import dev.pellano.editor.StackCodec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.scores.PlayerTeam;

final class EntityViewsSimple {

  private EntityViewsSimple() {
  }

  /**
   * The codec parses and encodes the value; type is the label reported in the schema and also
   * marks special handling ("stack" and "pickup"); nullable lets a JSON null delete the key.
   */
  private record Field(Codec<?> codec, String type, boolean nullable) {
  }

  /**
   * Insertion order is kept by the LinkedHashMap, so views and schemas list sections in the order
   * of these checks. Every key passed to primitives must already exist in nbt with a numeric tag,
   * otherwise building the table throws.
   */
  private static Map<String, Map<String, Field>> sections(Entity entity, CompoundTag nbt) {
    var sections = new LinkedHashMap<String, Map<String, Field>>();
    if (entity instanceof ItemEntity) {
      var fields = primitives(nbt, "PickupDelay", "Age");
      // The "stack" label makes views read the live item and makes apply decode through StackCodec
      // rather than this codec.
      fields.put("Item", new Field(ItemStack.CODEC, "stack", false));
      sections.put("dropped_item", fields);
    }
    if (entity instanceof FallingBlockEntity) {
      var fields = primitives(nbt, "Time", "FallHurtAmount", "FallHurtMax");
      booleans(fields, "DropItem", "HurtEntities", "CancelDrop");
      fields.put("BlockState", new Field(BlockState.CODEC, "BlockState.CODEC", false));
      sections.put("falling_block", fields);
    }
    if (entity instanceof PrimedTnt) sections.put("tnt", primitives(nbt, "fuse"));
    if (entity instanceof Creeper) sections.put("creeper", primitives(nbt, "Fuse", "ExplosionRadius"));
    // Nullable, so a JSON null removes carriedBlockState from the save data.
    if (entity instanceof EnderMan) sections.put("enderman", Map.of(
        "carriedBlockState", new Field(BlockState.CODEC, "BlockState.CODEC", true)));
    if (entity instanceof AreaEffectCloud) {
      var fields = primitives(nbt, "Age", "Duration", "WaitTime", "ReapplicationDelay",
          "DurationOnUse", "RadiusOnUse", "RadiusPerTick", "Radius");
      fields.put("potion_contents", new Field(PotionContents.CODEC, "PotionContents.CODEC", true));
      fields.put("custom_particle", new Field(ParticleTypes.CODEC, "ParticleTypes.CODEC", true));
      fields.put("potion_duration_scale", new Field(Codec.FLOAT, "float", true));
      sections.put("area_effect_cloud", fields);
    }
    if (entity instanceof ExperienceOrb) sections.put("experience_orb", primitives(nbt, "Value"));
    if (entity instanceof AbstractArrow) {
      var fields = primitives(nbt, "damage");
      // The "pickup" label adds an options list to the schema and makes encode check the value
      // against the known modes.
      fields.put("pickup", new Field(AbstractArrow.Pickup.LEGACY_CODEC, "pickup", false));
      sections.put("arrow", fields);
    }
    if (entity instanceof Interaction) {
      var fields = primitives(nbt, "width", "height");
      booleans(fields, "response");
      sections.put("interaction", fields);
    }
    return sections;
  }

  /**
   * These keys are not checked against the save data here, but views reads them with orElseThrow,
   * so they must be present as booleans.
   */
  private static void booleans(Map<String, Field> fields, String... names) {
    for (var name : names) fields.put(name, new Field(Codec.BOOL, "boolean", false));
  }

  /**
   * The codec follows the live tag class, so a field saved as a ShortTag is validated and
   * re-encoded as a short. A missing key gives a null tag, which matches no branch and throws
   * IllegalStateException. The type label is the tag type's own name.
   */
  private static LinkedHashMap<String, Field> primitives(CompoundTag nbt, String... names) {
    var fields = new LinkedHashMap<String, Field>();
    for (var name : names) {
      var tag = nbt.get(name);
      Codec<?> codec;
      if (tag instanceof ShortTag) codec = Codec.SHORT;
      else if (tag instanceof ByteTag) codec = Codec.BYTE;
      else if (tag instanceof IntTag) codec = Codec.INT;
      else if (tag instanceof FloatTag) codec = Codec.FLOAT;
      else if (tag instanceof DoubleTag) codec = Codec.DOUBLE;
      else throw new IllegalStateException("Unsupported vanilla field: " + name);
      fields.put(name, new Field(codec, tag.getType().getName(), false));
    }
    return fields;
  }

  /**
   * Owner, leash and team are listed here but are not built by sections; apply silently skips any
   * edit section missing from this set.
   */
  static boolean supports(String section) {
    return Set.of("owner", "dropped_item", "falling_block", "tnt", "creeper", "enderman",
        "area_effect_cloud", "experience_orb", "arrow", "interaction", "leash", "team").contains(section);
  }

  /**
   * Stacks come from the live entity, booleans and block states from nbt (block states converted
   * with BlockStateWire.ui), and every other field is converted tag-to-JSON. A key absent from nbt
   * becomes JSON null.
   */
  static void views(JsonObject out, Entity entity, CompoundTag nbt, RegistryAccess access) {
    for (var section : sections(entity, nbt).entrySet()) {
      var view = new JsonObject();
      for (var field : section.getValue().entrySet()) {
        var path = field.getKey();
        if (field.getValue().type.equals("stack")) view.add(path,
            EntityWorldEdit.stack(((ItemEntity) entity).getItem(), access));
        else if (field.getValue().codec == Codec.BOOL)
          view.addProperty(path, nbt.getBoolean(path).orElseThrow());
        else if (field.getValue().codec == BlockState.CODEC)
          view.add(path, nbt.contains(path)
              ? BlockStateWire.ui(EntityWorldEdit.json(nbt.get(path))) : JsonNull.INSTANCE);
        else view.add(path, nbt.contains(path) ? EntityWorldEdit.json(nbt.get(path)) : JsonNull.INSTANCE);
      }
      out.add(section.getKey(), view);
    }
    // With no scoreboard the team view reports available false, an empty options list and a null
    // name. Otherwise the team names are sorted.
    var scoreboard = entity.level().getScoreboard();
    var team = new JsonObject();
    team.addProperty("readOnly", true);
    team.addProperty("available", scoreboard != null);
    var options = new JsonArray();
    if (scoreboard != null) scoreboard.getTeamNames().stream().sorted().forEach(options::add);
    team.add("options", options);
    PlayerTeam current = scoreboard == null ? null : scoreboard.getPlayersTeam(entity.getScoreboardName());
    team.add("name", current == null ? JsonNull.INSTANCE : new JsonPrimitive(current.getName()));
    out.add("team", team);
    // Leash data is encoded with registry-aware JSON ops; an entity without leash data shows null.
    if (entity instanceof Leashable leashable) {
      var leash = new JsonObject();
      leash.addProperty("readOnly", true);
      leash.addProperty("reason", "Leash relationships are protected; no graph-safe write/undo adapter");
      var data = leashable.getLeashData();
      leash.add("data", data == null ? JsonNull.INSTANCE : Leashable.LeashData.CODEC.encodeStart(
          access.createSerializationContext(JsonOps.INSTANCE), data).getOrThrow());
      out.add("leash", leash);
    }
    if (entity instanceof TamableAnimal tame) {
      var owner = new JsonObject();
      var reference = tame.getOwnerReference();
      owner.add("Owner", reference == null ? JsonNull.INSTANCE : new JsonPrimitive(reference.getUUID().toString()));
      var players = new JsonArray();
      // On a level with no server the player list stays empty and available is false, so no
      // candidate owners are offered.
      var server = entity.level().getServer();
      if (server != null) for (var player : server.getPlayerList().getPlayers()) {
        var row = new JsonObject();
        row.addProperty("uuid", player.getStringUUID());
        row.addProperty("name", player.getName().getString());
        players.add(row);
      }
      owner.add("players", players);
      owner.addProperty("available", server != null);
      out.add("owner", owner);
    }
  }

  static void schema(JsonObject out, Entity entity, RegistryAccess access) {
    // The entity is saved fresh here so the numeric codecs and labels match its current save data.
    var nbt = WorldTarget.saveEntity(entity, access);
    for (var section : sections(entity, nbt).entrySet()) {
      var schema = new JsonObject();
      var fields = new JsonObject();
      schema.addProperty("write", "entity." + section.getKey());
      for (var entry : section.getValue().entrySet()) {
        var field = new JsonObject();
        var type = entry.getValue();
        var path = entry.getKey();
        field.addProperty("type", type.type);
        field.addProperty("nbtPath", path);
        field.addProperty("nullable", type.nullable);
        field.addProperty("source",
            "live vanilla save type / Codec; changed value must survive detached load/save");
        // Integer bounds follow the codec width, for example a short field reports min -32768 and
        // max 32767. Float and double fields get no bounds here.
        if (type.codec == Codec.SHORT) {
          field.addProperty("min", Short.MIN_VALUE);
          field.addProperty("max", Short.MAX_VALUE);
        }
        if (type.codec == Codec.BYTE) {
          field.addProperty("min", Byte.MIN_VALUE);
          field.addProperty("max", Byte.MAX_VALUE);
        }
        if (type.codec == Codec.INT) {
          field.addProperty("min", Integer.MIN_VALUE);
          field.addProperty("max", Integer.MAX_VALUE);
        }
        if (type.codec == BlockState.CODEC) {
          field.addProperty("registry", "minecraft:block");
          field.addProperty("properties", "live Block StateDefinition; block_properties registry channel");
        }
        if (type.type.equals("pickup")) field.add("options", pickupOptions());
        if (type.codec == PotionContents.CODEC) {
          field.addProperty("registry", "minecraft:potion");
          field.addProperty("effectsRegistry", "minecraft:mob_effect");
        }
        if (type.codec == ParticleTypes.CODEC) field.addProperty("registry", "minecraft:particle_type");
        // Two throwaway clouds are created and given extreme radii; whatever setRadius keeps
        // becomes the reported min and max. Neither cloud is added to the level by this code, and
        // the probe only runs on the server side.
        if (entity instanceof AreaEffectCloud && path.equals("Radius") && !entity.level().isClientSide()) {
          // Probe the clamping done by setRadius to report the effective range
          var low = (AreaEffectCloud) entity.getType().create(entity.level(), EntitySpawnReason.COMMAND);
          var high = (AreaEffectCloud) entity.getType().create(entity.level(), EntitySpawnReason.COMMAND);
          low.setRadius(-Float.MAX_VALUE);
          high.setRadius(Float.MAX_VALUE);
          field.addProperty("min", low.getRadius());
          field.addProperty("max", high.getRadius());
        }
        fields.add(path, field);
      }
      schema.add("fields", fields);
      out.add(section.getKey(), schema);
    }
    if (entity instanceof TamableAnimal) {
      var section = new JsonObject();
      section.addProperty("write", "entity.owner");
      section.addProperty("field", "Owner");
      section.addProperty("type", "UUID string or null");
      section.addProperty("candidates", "world.views.owner.players; live server PlayerList");
      section.addProperty("codec", "EntityReference.codec()");
      section.addProperty("null", "clear owner and tame state");
      out.add("owner", section);
    }
  }

  /**
   * Edits are written into nbt in place; the live entity is only read. Team and leash edits fail
   * at once, while any other section name outside supports is skipped without error. Owner is left
   * until all field sections are done.
   */
  static void apply(Entity source, CompoundTag nbt, JsonObject edit, Level level, RegistryAccess access) {
    require(!edit.has("team"), "Team view is read-only");
    require(!edit.has("leash"), "Leash relationship is read-only");
    var available = sections(source, nbt);
    for (var section : edit.entrySet()) {
      if (!supports(section.getKey()) || section.getKey().equals("owner")) continue;
      // A supported section must also fit this entity, for example "tnt" sent for a Creeper is
      // rejected.
      require(available.containsKey(section.getKey()),
          "Section not supported by this entity: " + section.getKey());
      for (var entry : section.getValue().getAsJsonObject().entrySet()) {
        var key = entry.getKey();
        var type = available.get(section.getKey()).get(key);
        require(type != null, "Unknown entity field: " + key);
        var value = entry.getValue();
        // Null deletes the key, and only nullable fields accept it.
        if (value.isJsonNull()) {
          require(type.nullable, "Field does not accept null: " + key);
          nbt.remove(key);
          continue;
        }
        if (type.type.equals("stack")) {
          // The entity's current item is passed in alongside the patch, and an empty result is
          // rejected.
          var stack = StackCodec.decode(value.getAsJsonObject(), access, ((ItemEntity) source).getItem());
          require(!stack.isEmpty(), "Dropped item cannot be empty");
          nbt.put(key, ItemStack.CODEC.encodeStart(
              access.createSerializationContext(NbtOps.INSTANCE), stack).getOrThrow());
        } else {
          nbt.put(key, encode(type, value, access));
        }
      }
    }
    // Only the single key Owner is allowed, and null removes it from the save data.
    if (edit.has("owner")) {
      require(source instanceof TamableAnimal, "Owner requires TamableAnimal");
      var patch = edit.getAsJsonObject("owner");
      require(patch.size() == 1 && patch.has("Owner"), "owner accepts only Owner");
      var value = patch.get("Owner");
      if (value.isJsonNull()) nbt.remove("Owner");
      else {
        require(value.isJsonPrimitive() && value.getAsJsonPrimitive().isString(),
            "Owner must be a UUID string or null");
        var uuid = UUID.fromString(value.getAsString());
        // UUID.fromString also takes short forms; for example "1-2-3-4-5" parses but prints as
        // 00000001-0002-0003-0004-000000000005, so this check rejects it.
        require(uuid.toString().equalsIgnoreCase(value.getAsString()),
            "Owner requires canonical UUID format");
        var currentOwner = ((TamableAnimal) source).getOwnerReference();
        var server = level.getServer();
        // The current owner may be kept even when offline; any other UUID must belong to a player
        // online on this server. The && pairs bind before ||.
        require(currentOwner != null && currentOwner.getUUID().equals(uuid)
                || server != null && server.getPlayerList().getPlayer(uuid) != null,
            "New owner must be an online player");
        nbt.put("Owner", EntityReference.codec().encodeStart(access.createSerializationContext(NbtOps.INSTANCE),
            EntityReference.of(uuid)).getOrThrow());
      }
    }
  }

  /**
   * Each option pairs the enum name with its legacy-codec encoding, which encode reads back as an
   * int when checking a pickup value.
   */
  private static JsonArray pickupOptions() {
    var options = new JsonArray();
    for (var mode : AbstractArrow.Pickup.values()) {
      var option = new JsonObject();
      option.addProperty("label", mode.name());
      option.add("value", AbstractArrow.Pickup.LEGACY_CODEC.encodeStart(JsonOps.INSTANCE, mode).getOrThrow());
      options.add(option);
    }
    return options;
  }

  /**
   * The JSON is decoded to a value and encoded back as a tag through the same codec with
   * registry-aware ops, so a value the codec rejects throws from getOrThrow.
   */
  private static <T> Tag encoded(Codec<T> codec, JsonElement value, RegistryAccess access) {
    return codec.encodeStart(access.createSerializationContext(NbtOps.INSTANCE),
            codec.parse(access.createSerializationContext(JsonOps.INSTANCE), value).getOrThrow())
        .getOrThrow();
  }

  /**
   * Checks run by codec before encoding, and each failure throws IllegalArgumentException through
   * require.
   */
  private static Tag encode(Field type, JsonElement value, RegistryAccess access) {
    Codec<?> codec = type.codec;
    if (type.type.equals("pickup")) {
      require(value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber(),
          "Pickup requires an integer codec value");
      // Fractions or values beyond int range are rejected. For example, 1.5 is rejected rather
      // than truncated to 1.
      int numeric = EntityWorldEdit.exactInt(value, "Pickup requires an integer codec value");
      require(pickupOptions().asList().stream()
              .anyMatch(option -> option.getAsJsonObject().get("value").getAsInt() == numeric),
          "Unknown pickup mode");
    }
    if (codec == Codec.BOOL) {
      require(value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean(), "Field requires boolean");
    }
    // Only Name and Properties are allowed. After decoding, the block's registry id must equal
    // Identifier.parse of Name, so "stone" matches minecraft:stone.
    if (codec == BlockState.CODEC) {
      var state = value.getAsJsonObject();
      require(Set.of("Name", "Properties").containsAll(state.keySet()), "Unknown block state field");
      var decoded = BlockState.CODEC.parse(access.createSerializationContext(JsonOps.INSTANCE),
          BlockStateWire.game(state)).getOrThrow();
      require(BuiltInRegistries.BLOCK.getKey(decoded.getBlock()).toString()
              .equals(Identifier.parse(state.get("Name").getAsString()).toString()),
          "Unknown block state ID");
      if (state.has("Properties")) BlockStateEdit.prepare(decoded, state.getAsJsonObject("Properties"));
      // The final encoding uses the game-side form of the whole value, not the UI form that was
      // sent.
      value = BlockStateWire.game(value);
    }
    // Whole-number fields go through exactInt first, then the width check; for example 300 on a
    // byte field passes exactInt but fails against the byte maximum of 127.
    if (codec == Codec.BYTE || codec == Codec.SHORT || codec == Codec.INT
        || codec == Codec.FLOAT || codec == Codec.DOUBLE) {
      require(value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber(),
          "Field requires a number");
      // NaN and infinities are rejected, including a number like 1e40 that turns into infinity
      // when read as a float.
      if (codec == Codec.FLOAT) require(Float.isFinite(value.getAsFloat()), "Float must be finite");
      else if (codec == Codec.DOUBLE) require(Double.isFinite(value.getAsDouble()), "Double must be finite");
      else {
        var integer = EntityWorldEdit.exactInt(value, "Field requires an integer");
        if (codec == Codec.SHORT) require(integer >= Short.MIN_VALUE && integer <= Short.MAX_VALUE,
            "Short out of range");
        if (codec == Codec.BYTE) require(integer >= Byte.MIN_VALUE && integer <= Byte.MAX_VALUE,
            "Byte out of range");
      }
    }
    return encoded(codec, value, access);
  }

  /**
   * Every validation failure in this class surfaces as an IllegalArgumentException carrying the
   * message.
   */
  private static void require(boolean condition, String message) {
    if (!condition) throw new IllegalArgumentException(message);
  }
}
