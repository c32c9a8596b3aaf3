/*
 * Converts entities and their saved NBT into JSON editor views, and turns JSON edits back into a
 * checked NBT compound. views builds sections for armor stands, item frames, paintings, display
 * entities, villager trades and riding, lets the EntityViews helper classes add theirs, and falls
 * back to a GenericSchema view. prepare copies the input NBT and applies each recognised section.
 * It loads the result into a freshly created entity of the same type, saves that entity again with
 * WorldTarget.saveEntity, and rejects edited keys that the reload did not keep. Trades go both
 * ways through MerchantOffers codecs, and their costs carry ItemCost predicates as SNBT text.
 */
package dev.pellano.editor.world;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.mojang.math.Transformation;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import dev.pellano.editor.ComponentPatches;
import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorSessions;
import dev.pellano.editor.StackCodec;
import dev.pellano.editor.StackComparison;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.Rotations;
import net.minecraft.core.component.DataComponentExactPredicate;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Brightness;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.painting.Painting;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
public final class EntityWorldEdit {
  private EntityWorldEdit() {
  }

  /**
   * Order matters: specializedViews pairs index i of this list with index i of its getter list
   * (head, body, left arm, right arm, left leg, right leg).
   */
  static final List<String> POSES = List.of("Head", "Body", "LeftArm", "RightArm", "LeftLeg", "RightLeg");
  /**
   * These flags sit at the top level of the armor stand compound, not inside Pose; prepare writes
   * them with putBoolean.
   */
  static final Set<String> STAND_FLAGS = Set.of("ShowArms", "Small", "Marker", "Invisible", "NoBasePlate");
  static final String DISABLED_SLOTS = "DisabledSlots";
  static final String FRAME_FACING = "Facing";
  /**
   * Facing is not in this set, so prepare rejects it even though the view shows it.
   */
  static final Set<String> FRAME_FIELDS = Set.of("ItemRotation", "Invisible", "Fixed", "ItemDropChance");
  /**
   * These keys plus TEXT_FIELDS (text displays only) are the only plain keys prepare accepts in
   * the display section; item, block_state and item_display are checked before this set.
   */
  static final Set<String> DISPLAY_FIELDS = Set.of("transformation", "billboard", "brightness", "view_range", "shadow_radius", "shadow_strength", "glow_color_override", "interpolation_duration", "start_interpolation", "teleport_duration", "width", "height");
  static final Set<String> TEXT_FIELDS = Set.of("text", "line_width", "background", "alignment", "text_opacity", "shadow", "see_through", "default_background");

  /**
   * An empty stack becomes {"empty":true}, a marker that decode turns back into ItemStack.EMPTY;
   * other stacks go through StackCodec.snapshot with an empty prefix.
   */
  public static JsonObject stack(ItemStack stack, RegistryAccess access) {
    if (stack.isEmpty()) {
      JsonObject out = new JsonObject();
      out.addProperty("empty", true);
      return out;
    }
    return StackCodec.snapshot(stack, access, new JsonObject(), "");
  }

  /**
   * The JSON must be an object, or getAsJsonObject throws; empty:false or a missing marker is
   * decoded by StackCodec against the original stack.
   */
  private static ItemStack decode(JsonElement json, RegistryAccess access, ItemStack original) {
    JsonObject value = json.getAsJsonObject();
    return value.has("empty") && value.get("empty").getAsBoolean() ? ItemStack.EMPTY : StackCodec.decode(value, access, original);
  }

  /**
   * The generic section is added only when GenericSchema.specialized reports false for the
   * specialized output.
   */
  public static JsonObject views(Entity entity, CompoundTag saved, RegistryAccess access) {
    JsonObject out = specializedViews(entity, saved, access);
    if (!GenericSchema.specialized(out)) out.add("generic", GenericSchema.view("entity", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString(), saved, access));
    return out;
  }

  static JsonObject specializedViews(Entity entity, CompoundTag saved, RegistryAccess access) {
    JsonObject out = new JsonObject();
    if (entity instanceof ArmorStand stand) {
      JsonObject pose = new JsonObject();
      List<Rotations> rotations = List.of(stand.getHeadPose(), stand.getBodyPose(), stand.getLeftArmPose(), stand.getRightArmPose(), stand.getLeftLegPose(), stand.getRightLegPose());
      // Each limb becomes a three-element array of x, y and z degrees under its POSES name.
      for (int i = 0; i < POSES.size(); i++) {
        Rotations r = rotations.get(i);
        JsonArray a = new JsonArray();
        a.add(r.x()); a.add(r.y()); a.add(r.z());
        pose.add(POSES.get(i), a);
      }
      // Missing flags read as false and a missing DisabledSlots as 0, so the pose object always
      // carries every stand key.
      for (String key : STAND_FLAGS) pose.addProperty(key, saved.getBoolean(key).orElse(false));
      pose.addProperty(DISABLED_SLOTS, saved.getInt(DISABLED_SLOTS).orElse(0));
      out.add("pose", pose);
    }
    if (entity instanceof ItemFrame frame) {
      JsonObject view = fields(saved, FRAME_FIELDS);
      view.add("item", stack(frame.getItem(), access));
      // Facing is copied as raw converted NBT for display only.
      if (saved.contains(FRAME_FACING)) view.add(FRAME_FACING, json(saved.get(FRAME_FACING)));
      out.add("item_frame", view);
    }
    if (entity instanceof Painting) {
      JsonObject view = fields(saved, Set.of("variant"));
      // Fixed at true; prepare accepts only the variant key for paintings.
      view.addProperty("facingLocked", true);
      out.add("painting", view);
    }
    if (entity instanceof Display) {
      JsonObject view = fields(saved, DISPLAY_FIELDS);
      // Brightness is always present in the view, as null when unset; prepare takes null as a
      // request to remove the tag.
      view.add("brightness", saved.contains("brightness") ? json(saved.get("brightness")) : JsonNull.INSTANCE);
      // Read from the live entity by reflection, overriding any value fields copied from the saved
      // tag.
      view.addProperty("start_interpolation", interpolationDelay(entity));
      if (entity instanceof Display.TextDisplay) {
        // Text fields are merged into the display view, and then text is replaced by a re-encoded
        // component so it reaches the client as component JSON rather than raw converted NBT.
        view.asMap().putAll(fields(saved, TEXT_FIELDS).asMap());
        if (saved.contains("text")) view.add("text", component(saved.get("text"), access));
      }
      if (entity instanceof Display.ItemDisplay) {
        // An item display's stack is read from slot 0 of the entity, not from the saved tag.
        view.add("item", stack(entity.getSlot(0).get(), access));
        if (saved.contains("item_display")) view.add("item_display", json(saved.get("item_display")));
      }
      if (entity instanceof Display.BlockDisplay && saved.contains("block_state")) view.add("block_state", BlockStateWire.ui(json(saved.get("block_state"))));
      out.add("display", view);
    }
    if (entity instanceof AbstractVillager) {
      JsonObject view = new JsonObject();
      // Trades are offered only on a server level; otherwise the view carries a reason string
      // instead of offers.
      boolean available = entity.level() instanceof ServerLevel;
      view.addProperty("available", available);
      if (available) {
        // An absent Offers tag gives an empty list; a tag that fails to parse throws through
        // getOrThrow.
        MerchantOffers offers = saved.contains("Offers") ? MerchantOffers.CODEC.parse(access.createSerializationContext(NbtOps.INSTANCE), saved.get("Offers")).getOrThrow() : new MerchantOffers();
        view.add("offers", offers(offers, access));
      } else {
        view.addProperty("reason", EditorI18n.tr("cadeditor.message.entityworldedit.91268eadeb"));
      }
      out.add("trades", view);
    }
    // The helper classes add their own sections to out in this order, after the built-in ones.
    EntityViewsVehicle.views(out, entity, saved, access);
    EntityViewsVillager.views(out, entity, saved);
    EntityViewsSimple.views(out, entity, saved, access);
    EntityViewsHorse.views(out, entity, saved, access);
    // The riding section nests the passenger tree, the vehicle summary or null, and the fixed
    // rideCheck descriptor.
    JsonObject riding = new JsonObject();
    riding.add("passengers", passengers(entity, 0));
    riding.add("vehicle", entity.getVehicle() == null ? JsonNull.INSTANCE : summary(entity.getVehicle()));
    riding.add("rideCheck", rideCheck());
    out.add("riding", riding);
    return out;
  }

  /**
   * Constant descriptor: there is no static rideable list (staticCanRideList false), and the mode
   * tells the client to attempt a ride and report the result.
   */
  public static JsonObject rideCheck() {
    JsonObject result = new JsonObject();
    result.addProperty("mode", "try-and-report");
    result.addProperty("staticCanRideList", false);
    result.addProperty("reason", EditorI18n.tr("cadeditor.message.entityworldedit.a5931d5c5f"));
    return result;
  }

  private static JsonObject summary(Entity e) {
    JsonObject out = new JsonObject();
    out.addProperty("type", BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString());
    out.addProperty("uuid", e.getStringUUID());
    out.addProperty("summary", e.getName().getString());
    return out;
  }

  /**
   * Depth starts at 0 for the root and the check runs before the loop, so the call for a passenger
   * nested 32 levels down throws even if it has no passengers of its own.
   */
  private static JsonArray passengers(Entity e, int depth) {
    JsonArray out = new JsonArray();
    if (depth >= 32) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityworldedit.62a347c9e9"));
    for (Entity p : e.getPassengers()) {
      JsonObject row = summary(p);
      row.add("passengers", passengers(p, depth + 1));
      out.add(row);
    }
    return out;
  }

  /**
   * Absent keys are left out. The five listed keys are written as JSON booleans; NBT stores them
   * as bytes, which the generic conversion would otherwise turn into numbers.
   */
  static JsonObject fields(CompoundTag nbt, Set<String> keys) {
    JsonObject out = new JsonObject();
    for (String key : keys) {
      if (nbt.contains(key)) {
        if (Set.of("Invisible", "Fixed", "shadow", "see_through", "default_background").contains(key)) out.addProperty(key, nbt.getBoolean(key).orElse(false));
        else out.add(key, json(nbt.get(key)));
      }
    }
    return out;
  }

  /**
   * Generic DataFixerUpper conversion from an NBT tag to a JSON tree.
   */
  static JsonElement json(Tag tag) {
    return NbtOps.INSTANCE.convertTo(JsonOps.INSTANCE, tag);
  }

  /**
   * Parses the NBT as a chat component and re-encodes it as JSON, both with registry context;
   * failure on either side throws.
   */
  static JsonElement component(Tag tag, RegistryAccess access) {
    Codec<Component> codec = ComponentSerialization.CODEC;
    return codec.encodeStart(access.createSerializationContext(JsonOps.INSTANCE), codec.parse(access.createSerializationContext(NbtOps.INSTANCE), tag).getOrThrow()).getOrThrow();
  }

  /**
   * Reflection on Display's declared getter; any reflective failure is wrapped in
   * IllegalStateException. A non-Display argument makes invoke throw IllegalArgumentException
   * instead.
   */
  public static int interpolationDelay(Entity entity) {
    try {
      Method m = Display.class.getDeclaredMethod("getTransformationInterpolationDelay");
      m.setAccessible(true);
      return (Integer) m.invoke(entity);
    } catch (ReflectiveOperationException ex) { throw new IllegalStateException(ex); }
  }

  /**
   * Returns the saved form of a reloaded copy, not the edited input, so the caller receives NBT
   * the game has accepted.
   */
  public static CompoundTag prepare(Entity source, CompoundTag input, JsonObject edit, Level level, RegistryAccess access) {
    // A generic edit must be the only key and is allowed only for entities that have no
    // specialized view. The result is loaded into a detached LOAD-reason entity and must survive
    // that entity's save.
    if (edit.has("generic")) {
      require(edit.size() == 1 && !GenericSchema.specialized(source, input, access), EditorI18n.tr("cadeditor.message.blockviews.3a19cb1854"));
      CompoundTag next = GenericSchema.apply("entity", BuiltInRegistries.ENTITY_TYPE.getKey(source.getType()).toString(), input, edit.getAsJsonObject("generic"), access);
      Entity detached = source.getType().create(level, EntitySpawnReason.LOAD);
      require(detached != null, EditorI18n.tr("cadeditor.message.entityworldedit.9568917328"));
      load(detached, next, access);
      GenericSchema.requireRetained(next, WorldTarget.saveEntity(detached, access));
      return next;
    }
    // A copy is edited so that input still holds the original values for the retention check
    // further down.
    CompoundTag nbt = input.copy();
    // Every key is validated before anything is applied, so an unknown section fails the whole
    // edit without partial changes.
    for (String key : edit.keySet()) {
      if (!Set.of("pose", "equipment", "item_frame", "painting", "display", "offers").contains(key) && !EntityViewsSimple.supports(key) && !EntityViewsVehicle.supports(key) && !EntityViewsVillager.supports(key) && !EntityViewsHorse.supports(key)) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityworldedit.292cace5e7", key));
    }
    // The helper classes mutate nbt first; the built-in sections below then write over any keys
    // they share.
    EntityViewsVehicle.apply(source, nbt, edit, access);
    EntityViewsVillager.apply(edit);
    EntityViewsSimple.apply(source, nbt, edit, level, access);
    EntityViewsHorse.apply(source, nbt, edit, level, access);
    if (edit.has("pose")) {
      require(source instanceof ArmorStand, EditorI18n.tr("cadeditor.message.entityworldedit.359127ac07"));
      JsonObject data = edit.getAsJsonObject("pose");
      // Starts from a copy of the existing Pose, so limbs missing from the edit keep their current
      // rotation.
      CompoundTag pose = nbt.getCompound("Pose").map(CompoundTag::copy).orElseGet(CompoundTag::new);
      for (Map.Entry<String, JsonElement> field : data.entrySet()) {
        String key = field.getKey();
        if (POSES.contains(key)) {
          Rotations rotation = Rotations.CODEC.parse(JsonOps.INSTANCE, field.getValue()).getOrThrow();
          pose.put(key, Rotations.CODEC.encodeStart(NbtOps.INSTANCE, rotation).getOrThrow());
        } else if (STAND_FLAGS.contains(key)) {
          nbt.putBoolean(key, bool(field.getValue()));
        } else if (DISABLED_SLOTS.equals(key)) {
          nbt.putInt(key, integer(field.getValue(), Integer.MIN_VALUE, Integer.MAX_VALUE));
        } else throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityworldedit.137e4f6769", key));
      }
      // Pose is written only when at least one limb key was sent, so a flags-only edit leaves Pose
      // as it was.
      if (data.keySet().stream().anyMatch(POSES::contains)) nbt.put("Pose", pose);
    }
    if (edit.has("item_frame")) {
      require(source instanceof ItemFrame, EditorI18n.tr("cadeditor.message.entityworldedit.1f0b43a53d"));
      JsonObject fields = edit.getAsJsonObject("item_frame");
      for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
        String key = field.getKey();
        if (key.equals("item")) {
          // The new item is decoded against the frame's current item; OPTIONAL_CODEC lets an empty
          // stack be stored.
          ItemStack item = decode(field.getValue(), access, ((ItemFrame) source).getItem());
          nbt.put("Item", ItemStack.OPTIONAL_CODEC.encodeStart(access.createSerializationContext(NbtOps.INSTANCE), item).getOrThrow());
        } else if (FRAME_FIELDS.contains(key)) {
          // Invisible and Fixed must be JSON booleans, ItemRotation an integer from 0 to 7 stored
          // as a byte, and ItemDropChance a finite float.
          if (key.equals("Invisible") || key.equals("Fixed")) nbt.putBoolean(key, bool(field.getValue()));
          else if (key.equals("ItemRotation")) nbt.putByte(key, (byte) integer(field.getValue(), 0, 7));
          else nbt.putFloat(key, finite(field.getValue()));
        } else throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityworldedit.e1e8910a0a", key));
      }
    }
    if (edit.has("painting")) {
      require(source instanceof Painting, EditorI18n.tr("cadeditor.message.entityworldedit.d30d4ab41a"));
      JsonObject data = edit.getAsJsonObject("painting");
      // Exactly one key, variant, is allowed. The registry lookup throws for an unknown id, and
      // the id is stored in its full namespaced form.
      require(data.size() == 1 && data.has("variant"), EditorI18n.tr("cadeditor.message.entityworldedit.8514bd4cca"));
      Identifier id = Identifier.parse(data.get("variant").getAsString());
      access.lookupOrThrow(Registries.PAINTING_VARIANT).getOrThrow(ResourceKey.create(Registries.PAINTING_VARIANT, id));
      nbt.putString("variant", id.toString());
    }
    if (edit.has("display")) {
      require(source instanceof Display, EditorI18n.tr("cadeditor.message.entityworldedit.4c6a643dae"));
      for (Map.Entry<String, JsonElement> field : edit.getAsJsonObject("display").entrySet()) {
        String key = field.getKey();
        JsonElement value = field.getValue();
        // Subtype-specific keys are handled first. On another display kind the same key drops to
        // the require below and is rejected, because none of them is in DISPLAY_FIELDS or
        // TEXT_FIELDS.
        if (key.equals("item") && source instanceof Display.ItemDisplay) {
          nbt.put("item", ItemStack.OPTIONAL_CODEC.encodeStart(access.createSerializationContext(NbtOps.INSTANCE), decode(value, access, source.getSlot(0).get())).getOrThrow());
          continue;
        }
        if (key.equals("block_state") && source instanceof Display.BlockDisplay) {
          // BlockStateWire.game converts the client form back before the codec parses and
          // re-encodes it as NBT.
          BlockState state = BlockState.CODEC.parse(access.createSerializationContext(JsonOps.INSTANCE), BlockStateWire.game(value)).getOrThrow();
          nbt.put(key, BlockState.CODEC.encodeStart(access.createSerializationContext(NbtOps.INSTANCE), state).getOrThrow());
          continue;
        }
        if (key.equals("item_display") && source instanceof Display.ItemDisplay) {
          ItemDisplayContext context = ItemDisplayContext.CODEC.parse(JsonOps.INSTANCE, value).getOrThrow();
          nbt.putString(key, context.getSerializedName());
          continue;
        }
        require(DISPLAY_FIELDS.contains(key) || (source instanceof Display.TextDisplay && TEXT_FIELDS.contains(key)), EditorI18n.tr("cadeditor.message.entityworldedit.f22663cac8", key));
        // A null brightness removes the tag; any other null value fails in the typed branches
        // below.
        if (key.equals("brightness") && value.isJsonNull()) { nbt.remove(key); continue; }
        Tag encoded;
        // Each structured value is round-tripped through its codec, so malformed JSON throws here
        // rather than being stored.
        if (key.equals("transformation")) {
          Transformation t = Transformation.EXTENDED_CODEC.parse(JsonOps.INSTANCE, value).getOrThrow();
          encoded = Transformation.EXTENDED_CODEC.encodeStart(NbtOps.INSTANCE, t).getOrThrow();
        } else if (key.equals("brightness")) {
          Brightness b = Brightness.CODEC.parse(JsonOps.INSTANCE, value).getOrThrow();
          encoded = Brightness.CODEC.encodeStart(NbtOps.INSTANCE, b).getOrThrow();
        } else if (key.equals("text")) {
          Component text = ComponentSerialization.CODEC.parse(access.createSerializationContext(JsonOps.INSTANCE), value).getOrThrow();
          encoded = ComponentSerialization.CODEC.encodeStart(access.createSerializationContext(NbtOps.INSTANCE), text).getOrThrow();
        } else if (Set.of("view_range", "shadow_radius", "shadow_strength", "width", "height").contains(key)) {
          encoded = net.minecraft.nbt.FloatTag.valueOf(finite(value));
        } else if (Set.of("shadow", "see_through", "default_background").contains(key)) {
          encoded = net.minecraft.nbt.ByteTag.valueOf(bool(value));
        } else if (key.equals("text_opacity")) {
          // text_opacity accepts the signed byte range, so 200 is rejected even though it looks
          // like a valid opacity.
          encoded = net.minecraft.nbt.ByteTag.valueOf((byte) integer(value, -128, 127));
        } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
          encoded = net.minecraft.nbt.StringTag.valueOf(value.getAsString());
        } else {
          encoded = net.minecraft.nbt.IntTag.valueOf(integer(value, Integer.MIN_VALUE, Integer.MAX_VALUE));
        }
        nbt.put(key, encoded);
      }
    }
    if (edit.has("offers")) {
      // Trade edits need a villager on a server level that is not currently trading with anyone.
      require(source instanceof AbstractVillager && level instanceof ServerLevel, EditorI18n.tr("cadeditor.message.entityworldedit.3e39817b9d"));
      require(!((AbstractVillager) source).isTrading(), EditorI18n.tr("cadeditor.message.entityworldedit.967fded1f1"));
      // The current Offers tag is passed along so that each row can be decoded against the offer
      // at the same index.
      nbt.put("Offers", MerchantOffers.CODEC.encodeStart(access.createSerializationContext(NbtOps.INSTANCE), decodeOffers(edit.getAsJsonArray("offers"), access, nbt.get("Offers"))).getOrThrow());
    }
    // The edited NBT is loaded into a fresh entity of the same type; load fails the session on any
    // reported problem.
    Entity copy = source.getType().create(level, EntitySpawnReason.COMMAND);
    require(copy != null, EditorI18n.tr("cadeditor.message.entityworldedit.9568917328"));
    load(copy, nbt, access);
    // Equipment is set on the loaded copy rather than written into nbt, so it only appears through
    // the copy's save below.
    if (edit.has("equipment")) {
      require(copy instanceof net.minecraft.world.entity.LivingEntity, EditorI18n.tr("cadeditor.message.entityworldedit.6d731c3fc1"));
      net.minecraft.world.entity.LivingEntity living = (net.minecraft.world.entity.LivingEntity) copy;
      HashSet<String> seen = new HashSet<>();
      for (JsonElement raw : edit.getAsJsonArray("equipment")) {
        JsonObject row = raw.getAsJsonObject();
        String slot = StackCodec.string(row, "slot");
        // A slot name may appear once per edit; names are matched against EquipmentSlot serialized
        // names, and the entity must be able to use the slot.
        require(seen.add(slot), EditorI18n.tr("cadeditor.message.entityworldedit.39b24176fc"));
        EquipmentSlot equip = Arrays.stream(EquipmentSlot.values()).filter(s -> s.getSerializedName().equals(slot)).findFirst().orElseThrow(() -> new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityworldedit.be8d67252d", slot)));
        require(living.canUseSlot(equip), EditorI18n.tr("cadeditor.message.entityworldedit.359a2a4d22", slot));
        living.setItemSlot(equip, EntityViewsHorse.equipment(living, equip, decode(row.get("stack"), access, living.getItemBySlot(equip))));
      }
    }
    // prepared is the copy's own save and becomes the returned compound.
    CompoundTag prepared = WorldTarget.saveEntity(copy, access);
    EntityViewsVehicle.verify(nbt, prepared, edit);
    EntityViewsHorse.verify(source, nbt, prepared, access);
    // Passengers are carried over from nbt, not taken from the copy's save.
    if (nbt.contains("Passengers")) prepared.put("Passengers", nbt.get("Passengers").copy());
    // A key that changed from input must come back unchanged after the reload. Pose and
    // start_interpolation are exempt, as is a transformation whose matrices differ by at most
    // 1e-5, and any key that WorldNbt.editedFieldRetained accepts.
    for (String key : nbt.keySet()) {
      if (!Objects.equals(input.get(key), nbt.get(key)) && !Set.of("Pose", "start_interpolation").contains(key) && (!key.equals("transformation") || !sameTransformation(nbt.get(key), prepared.get(key))) && !WorldNbt.editedFieldRetained(key, nbt.get(key), prepared.get(key))) EditorSessions.fail("invalid_nbt", EditorI18n.tr("cadeditor.message.entityworldedit.f3bbd283e9", key));
    }
    // The reloaded copy must report the requested interpolation delay, which is then copied into
    // the result.
    if (nbt.contains("start_interpolation")) {
      require(interpolationDelay(copy) == nbt.getInt("start_interpolation").orElseThrow(), EditorI18n.tr("cadeditor.message.entityworldedit.86e1f6f0fb"));
      prepared.put("start_interpolation", nbt.get("start_interpolation").copy());
    }
    // Run last, on the final compound, with the original input for comparison.
    WorldNbt.protect(input, prepared, true);
    return prepared;
  }

  /**
   * Problems from TagValueInput are collected rather than thrown, and any reported problem fails
   * the session with the collected report.
   */
  public static void load(Entity entity, CompoundTag nbt, RegistryAccess access) {
    ProblemReporter.Collector problems = new ProblemReporter.Collector();
    entity.load(TagValueInput.create(problems, access, nbt));
    if (!problems.isEmpty()) EditorSessions.fail("invalid_nbt", EditorI18n.tr("cadeditor.message.entityworldedit.d4f1fab95e", problems.getReport()));
  }

  /**
   * Two nulls match, one null does not; otherwise both tags are parsed and their matrices compared
   * element-wise within 1e-5.
   */
  private static boolean sameTransformation(Tag a, Tag b) {
    if (a == null || b == null) return a == b;
    Codec<Transformation> codec = Transformation.EXTENDED_CODEC;
    return codec.parse(NbtOps.INSTANCE, a).getOrThrow().getMatrix().equals(codec.parse(NbtOps.INSTANCE, b).getOrThrow().getMatrix(), 1.0E-5F);
  }
  /**
   * Only a JSON boolean is accepted; the string "true" or the number 1 is rejected.
   */
  private static boolean bool(JsonElement value) { require(value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean(), EditorI18n.tr("cadeditor.message.entityworldedit.6e2ab0dd11")); return value.getAsBoolean(); }
  /**
   * The number is narrowed to float before the finiteness check, so 1e40 becomes infinity and is
   * rejected just like NaN.
   */
  private static float finite(JsonElement value) { require(value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber(), EditorI18n.tr("cadeditor.message.entityworldedit.b8baa24a19")); float n = value.getAsFloat(); require(Float.isFinite(n), EditorI18n.tr("cadeditor.message.entityworldedit.820bccca80")); return n; }
  /**
   * Goes through BigDecimal so that 2.0 passes as 2, while 2.5 or a value beyond int throws
   * ArithmeticException and is reported. Example: ItemRotation 8 passes the exact conversion and
   * then fails the 0 to 7 range check.
   */
  private static int integer(JsonElement value, int min, int max) {
    require(value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber(), EditorI18n.tr("cadeditor.message.entityworldedit.46551191b2"));
    try {
      int n = value.getAsBigDecimal().intValueExact();
      require(n >= min && n <= max, EditorI18n.tr("cadeditor.message.entityworldedit.6b2093c4f0", min, max));
      return n;
    } catch (ArithmeticException ex) { throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityworldedit.5c2db0f72d")); }
  }
  /**
   * Every validation failure in this class that does not go through EditorSessions.fail becomes an
   * IllegalArgumentException carrying a translated reason.
   */
  private static void require(boolean ok, String reason) { if (!ok) throw new IllegalArgumentException(reason); }

  /** The number as an int; a fraction or a value outside the int range is rejected with message. */
  static int exactInt(JsonElement value, String message) {
    try {
      // There is no type or range check here, so a numeric string such as "7" also passes; a
      // non-primitive element throws from Gson.
      return value.getAsBigDecimal().intValueExact();
    } catch (ArithmeticException e) {
      throw new IllegalArgumentException(message);
    }
  }

  /**
   * buyB is written only when the offer has a second cost; the sell stack uses the plain stack
   * form with no predicate.
   */
  public static JsonArray offers(MerchantOffers offers, RegistryAccess access) {
    JsonArray result = new JsonArray();
    for (MerchantOffer offer : offers) {
      JsonObject out = new JsonObject();
      out.add("buy", costStack(offer.getItemCostA(), access));
      offer.getItemCostB().ifPresent(cost -> out.add("buyB", costStack(cost, access)));
      out.add("sell", stack(offer.getResult(), access));
      out.addProperty("uses", offer.getUses());
      out.addProperty("maxUses", offer.getMaxUses());
      out.addProperty("rewardExp", offer.shouldRewardExp());
      out.addProperty("xp", offer.getXp());
      out.addProperty("priceMultiplier", offer.getPriceMultiplier());
      out.addProperty("demand", offer.getDemand());
      out.addProperty("specialPrice", offer.getSpecialPriceDiff());
      result.add(out);
    }
    return result;
  }

  /**
   * The cost's item stack view, plus its exact-component predicate encoded to NBT and kept as SNBT
   * text.
   */
  private static JsonObject costStack(ItemCost cost, RegistryAccess access) {
    JsonObject out = stack(cost.itemStack(), access);
    out.addProperty("cost_predicate_snbt", DataComponentExactPredicate.CODEC.encodeStart(access.createSerializationContext(NbtOps.INSTANCE), cost.components()).getOrThrow().toString());
    return out;
  }

  /**
   * A supplied predicate is wrapped as {value:...} so the bare SNBT parses as one tag. It is used
   * only if the cost stack it produces matches the item; otherwise a predicate is rebuilt from the
   * item's component patch.
   */
  private static ItemCost cost(ItemStack item, JsonObject wire, RegistryAccess access) {
    if (wire.has("cost_predicate_snbt")) {
      Tag raw = WorldNbt.parse("{value:" + StackCodec.string(wire, "cost_predicate_snbt") + "}").get("value");
      DataComponentExactPredicate predicate = DataComponentExactPredicate.CODEC.parse(access.createSerializationContext(NbtOps.INSTANCE), raw).getOrThrow();
      ItemCost cost = new ItemCost(item.typeHolder(), item.getCount(), predicate);
      if (StackComparison.matches(cost.itemStack(), item, access)) return cost;
    }
    DataComponentExactPredicate.Builder builder = DataComponentExactPredicate.builder();
    for (Map.Entry<DataComponentType<?>, java.util.Optional<?>> entry : ComponentPatches.entries(item.getComponentsPatch())) {
      // A patch entry with an empty Optional (a removed component) has no value to expect, so it
      // is rejected.
      require(entry.getValue().isPresent(), EditorI18n.tr("cadeditor.message.entityworldedit.6fe3750014"));
      expect(builder, entry.getKey(), entry.getValue().orElseThrow());
    }
    return new ItemCost(item.typeHolder(), item.getCount(), builder.build());
  }
  /**
   * Raw types let a wildcard component type be paired with its untyped value.
   */
  @SuppressWarnings({"rawtypes", "unchecked"}) private static void expect(DataComponentExactPredicate.Builder builder, DataComponentType type, Object value) { builder.expect(type, value); }

  /**
   * At most 256 rows. The rows are built as a Recipes NBT list and parsed by the MerchantOffers
   * codec, so its own validation applies on top of the checks here.
   */
  public static MerchantOffers decodeOffers(JsonArray rows, RegistryAccess access, Tag original) {
    require(rows.size() <= 256, EditorI18n.tr("cadeditor.message.entityworldedit.185666584a"));
    net.minecraft.nbt.ListTag recipes = new net.minecraft.nbt.ListTag();
    MerchantOffers previous = original == null ? new MerchantOffers() : MerchantOffers.CODEC.parse(access.createSerializationContext(NbtOps.INSTANCE), original).getOrThrow();
    for (int i = 0; i < rows.size(); i++) {
      JsonObject row = rows.get(i).getAsJsonObject();
      CompoundTag recipe = new CompoundTag();
      // The offer at the same index, if any, supplies the original stacks for decoding.
      MerchantOffer prior = i < previous.size() ? previous.get(i) : null;
      // Any key outside the ten known offer fields rejects the row.
      require(Set.of("buy", "buyB", "sell", "uses", "maxUses", "rewardExp", "xp", "priceMultiplier", "demand", "specialPrice").containsAll(row.keySet()), EditorI18n.tr("cadeditor.message.entityworldedit.fa67a3ca03"));
      for (String key : List.of("buy", "buyB", "sell")) {
        // buyB is optional: an absent or null value simply leaves the offer without a second cost.
        if (key.equals("buyB") && (!row.has(key) || row.get(key).isJsonNull())) continue;
        ItemStack old = prior == null ? ItemStack.EMPTY : key.equals("buy") ? prior.getBaseCostA() : key.equals("buyB") ? prior.getCostB() : prior.getResult();
        ItemStack item = decode(row.get(key), access, old);
        // Empty stacks are rejected for buy, buyB and sell alike.
        require(!item.isEmpty(), EditorI18n.tr("cadeditor.message.entityworldedit.1b11328e9c"));
        // The result is stored as a full ItemStack, while the two costs are stored as ItemCost
        // with their predicates.
        if (key.equals("sell")) recipe.put(key, ItemStack.CODEC.encodeStart(access.createSerializationContext(NbtOps.INSTANCE), item).getOrThrow());
        else {
          ItemCost cost = cost(item, row.getAsJsonObject(key), access);
          recipe.put(key, ItemCost.CODEC.encodeStart(access.createSerializationContext(NbtOps.INSTANCE), cost).getOrThrow());
        }
      }
      // These counters take any int value; the codec parse at the end is the only further check.
      for (String key : List.of("uses", "maxUses", "xp", "demand", "specialPrice")) recipe.putInt(key, integer(row.get(key), Integer.MIN_VALUE, Integer.MAX_VALUE));
      recipe.putBoolean("rewardExp", bool(row.get("rewardExp")));
      recipe.putFloat("priceMultiplier", finite(row.get("priceMultiplier")));
      recipes.add(recipe);
    }
    // MerchantOffers.CODEC is fed a compound holding a Recipes list.
    CompoundTag tag = new CompoundTag(); tag.put("Recipes", recipes);
    return MerchantOffers.CODEC.parse(access.createSerializationContext(NbtOps.INSTANCE), tag).getOrThrow();
  }

}
