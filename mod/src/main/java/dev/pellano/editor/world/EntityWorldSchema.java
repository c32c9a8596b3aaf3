/*
 * Builds a JSON description of the saved fields an editor may change on an entity: their types,
 * defaults and allowed choices, grouped into sections such as pose, item_frame, painting, display
 * and trades. describe saves the entity once as a baseline and passes it to section, probe and the
 * smaller builders, each of which returns a field object that describe nests under a section's
 * "fields". Where a field's limits matter, probe loads a new entity of the same type with one tag
 * swapped for a test value and records what the loader saves back. The reported behaviour
 * therefore comes from observed round trips. EntityViewsVehicle, EntityViewsSimple and
 * EntityViewsHorse may then add their own entries to the same output object.
 */
package dev.pellano.editor.world;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import dev.pellano.editor.registry.EntitySchema;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.Rotations;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.painting.Painting;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

public final class EntityWorldSchema {
    private EntityWorldSchema() {}
    /**
     * Each section is added only when the source matches its class, so one entity can get several
     * sections (a text display gets the shared display fields plus text fields). Each section
     * carries a "write" name for the edit it maps to.
     */
    public static JsonObject describe(Entity original, RegistryAccess access) {
        // Decorations and displays are described from a freshly created entity so the defaults are the vanilla ones
        Entity source = original instanceof ArmorStand || original instanceof ItemFrame || original instanceof Painting || original instanceof Display
            ? EntitySchema.create(original.getType(), original.level()) : original;
        // Entity types not listed above are described from the live entity, so their defaults
        // reflect its current state. This baseline save is also the tag that every probe copies
        // and alters one key of.
        JsonObject out = new JsonObject(); CompoundTag baseline = WorldTarget.saveEntity(source, access);
        if (source instanceof ArmorStand stand) {
            JsonObject pose = new JsonObject();
            // The pose at each position of POSES is paired with the entry at the same position
            // here (head, body, left arm, right arm, left leg, right leg), so POSES must list the
            // parts in this order.
            JsonObject fields = new JsonObject(); List<Rotations> defaults = List.of(stand.getHeadPose(), stand.getBodyPose(), stand.getLeftArmPose(), stand.getRightArmPose(), stand.getLeftLegPose(), stand.getRightLegPose());
            for (String name : EntityWorldEdit.POSES) {
                JsonObject field = new JsonObject();
                field.addProperty("type", "float[3]");
                field.addProperty("nbtPath", "Pose." + name);
                field.addProperty("units", "degrees");
                field.add("default", Rotations.CODEC.encodeStart(JsonOps.INSTANCE, defaults.get(EntityWorldEdit.POSES.indexOf(name))).getOrThrow());
                field.addProperty("normalization", "Rotations: finite angle % 360; nonfinite -> 0");
                JsonArray probes = new JsonArray();
                // These probes run the Rotations codec directly with the same value on all three
                // axes, not through an entity load. They show what the codec writes for values
                // around and beyond one turn and for the largest float.
                for (float value : new float[]{-361F,-360F,-180F,0F,180F,360F,361F,Float.MAX_VALUE}) {
                    JsonObject row = new JsonObject(); row.addProperty("input", value);
                    row.add("saved", Rotations.CODEC.encodeStart(JsonOps.INSTANCE, new Rotations(value,value,value)).getOrThrow()); probes.add(row);
                }
                field.add("loaderProbes", probes); fields.add(name, field);
            }
            // The byte 2 shows how the loader treats a flag byte that is neither 0 nor 1. The
            // "type" set by probe (byte) is then overwritten with boolean.
            for (String flag : EntityWorldEdit.STAND_FLAGS) { JsonObject field = probe(source, baseline, flag, access, ByteTag.valueOf(false), ByteTag.valueOf(true), ByteTag.valueOf((byte)2)); field.addProperty("type", "boolean"); field.addProperty("default", baseline.getBoolean(flag).orElse(false)); fields.add(flag, field); }
            fields.add("DisabledSlots", disabledSlots(source, baseline, access)); pose.add("fields", fields); pose.addProperty("write", "entity.pose"); out.add("pose", pose);
        }
        // Facing is reported read-only with its legacy id options; the held item uses the stack
        // field shape rather than a probe.
        if (source instanceof ItemFrame) { JsonObject section = section(source, baseline, EntityWorldEdit.FRAME_FIELDS, access); section.getAsJsonObject("fields").add("item", stackField("Item")); section.getAsJsonObject("fields").add("Facing", facing(baseline)); section.addProperty("write", "entity.item_frame"); out.add("item_frame", section); }
        if (source instanceof Painting) {
            JsonObject section = new JsonObject(); JsonObject field = new JsonObject(); field.addProperty("type", "registry"); field.addProperty("registry", Registries.PAINTING_VARIANT.identifier().toString()); field.addProperty("allowManual", true);
            // The options are read from the registry in the given access, so they include every
            // variant that registry holds, not only built-in ones.
            JsonArray options = new JsonArray(); access.lookupOrThrow(Registries.PAINTING_VARIANT).listElements().forEach(h -> options.add(h.key().identifier().toString())); field.add("options", options);
            JsonObject fields = new JsonObject(); fields.add("variant", field); section.add("fields", fields); section.addProperty("facingLocked", true); section.addProperty("write", "entity.painting"); out.add("painting", section);
        }
        if (source instanceof Display) {
            JsonObject section = section(source, baseline, EntityWorldEdit.DISPLAY_FIELDS, access); JsonObject fields = section.getAsJsonObject("fields");
            fields.add("billboard", choices(Arrays.stream(Display.BillboardConstraints.values()).map(Display.BillboardConstraints::getSerializedName).toList()));
            JsonObject transform = new JsonObject(); transform.addProperty("type", "Transformation.EXTENDED_CODEC"); transform.addProperty("representation", "{translation:[x,y,z],scale:[x,y,z],left_rotation:[x,y,z,w]|{axis:[x,y,z],angle:radians},right_rotation:same} or row-major 16-number matrix (including shear)"); transform.addProperty("normalization", "vanilla SVD decomposition; saved as translation/scale/left_rotation/right_rotation"); fields.add("transformation", transform);
            JsonObject brightness = new JsonObject(); brightness.addProperty("type", "Brightness.CODEC or null"); JsonArray probes = new JsonArray();
            // Each value is used for both block and sky light and parsed rather than encoded, so
            // "accepted" is false whenever the codec reports an error. The error message is
            // recorded in that case.
            for (int value : new int[]{-1,0,15,16,Integer.MAX_VALUE}) { JsonObject row = new JsonObject(); JsonObject b = new JsonObject(); b.addProperty("block", value); b.addProperty("sky", value); row.add("input", b); var result = Brightness.CODEC.parse(JsonOps.INSTANCE,b); row.addProperty("accepted", result.error().isEmpty()); result.error().ifPresent(e -> row.addProperty("error", e.message())); probes.add(row); }
            brightness.add("loaderProbes", probes); fields.add("brightness", brightness);
            // This entry is marked non-persistent because it is read from live synched data, not
            // from the saved tag.
            JsonObject trigger = new JsonObject(); trigger.addProperty("type", "int"); trigger.addProperty("persistent", false); trigger.addProperty("read", "live SynchedEntityData via vanilla getter"); trigger.addProperty("undo", "not replayed by undo"); fields.add("start_interpolation", trigger);
            // putAll goes through Gson's live map view, so text fields are merged into the display
            // fields and replace any entry with the same key. The "text" entry is then retyped in
            // place. It exists only if the baseline save holds a text tag whose name is in
            // TEXT_FIELDS.
            if (source instanceof Display.TextDisplay) { fields.asMap().putAll(section(source, baseline, EntityWorldEdit.TEXT_FIELDS, access).getAsJsonObject("fields").asMap()); fields.add("alignment", choices(Arrays.stream(Display.TextDisplay.Align.values()).map(Display.TextDisplay.Align::getSerializedName).toList())); JsonObject text = fields.getAsJsonObject("text"); text.addProperty("type", "component"); text.add("default", EntityWorldEdit.component(baseline.get("text"), access)); }
            if (source instanceof Display.ItemDisplay) { fields.add("item", stackField("item")); fields.add("item_display", choices(Arrays.stream(ItemDisplayContext.values()).map(ItemDisplayContext::getSerializedName).toList())); }
            if (source instanceof Display.BlockDisplay) { JsonObject f = new JsonObject(); f.addProperty("type", "BlockState.CODEC"); f.addProperty("registry", "minecraft:block"); f.addProperty("allowManual", true); fields.add("block_state", f); }
            section.addProperty("write", "entity.display"); out.add("display", section);
        }
        // The offer defaults are measured by offerDefaults, not written here, so they follow
        // whatever the codec fills in for omitted offer fields.
        if (source instanceof AbstractVillager) { JsonObject section = new JsonObject(); section.addProperty("write", "entity.offers"); section.addProperty("serverOnly", true); section.addProperty("codec", "MerchantOffers.CODEC"); section.addProperty("maxEntries", 256); section.addProperty("stackFormat", "StackCodec"); section.addProperty("fields", "buy,buyB?,sell,uses,maxUses,rewardExp,xp,priceMultiplier,demand,specialPrice"); section.add("offer_defaults", offerDefaults(access)); out.add("trades", section); }
        EntityViewsVehicle.schema(out,source,access); EntityViewsSimple.schema(out,source,access); EntityViewsHorse.schema(out,source,access);
        // The reason entry from rideCheck is dropped before the result is stored as "riding".
        JsonObject ride = EntityWorldEdit.rideCheck(); ride.remove("reason"); out.add("riding", ride); return out;
    }
    /**
     * Builds the smallest offer list the codec will take: one recipe whose buy and sell are the
     * first registry item with a non-empty default stack, so air-like items are skipped. The stack
     * tag is copied for each use so buy and sell do not share one instance. The remaining numbers
     * are then read from the parsed offer. Any runtime failure becomes an "error" property
     * instead, including no such item or a failed parse; String.valueOf turns a null message into
     * text.
     */
    static JsonObject offerDefaults(RegistryAccess access) { JsonObject out = new JsonObject(); try { Item item = BuiltInRegistries.ITEM.stream().filter(i -> !i.getDefaultInstance().isEmpty()).findFirst().orElseThrow(); CompoundTag stack = new CompoundTag(); stack.putString("id", BuiltInRegistries.ITEM.getKey(item).toString()); CompoundTag recipe = new CompoundTag(); recipe.put("buy", stack.copy()); recipe.put("sell", stack.copy()); ListTag list = new ListTag(); list.add(recipe); CompoundTag root = new CompoundTag(); root.put("Recipes", list); MerchantOffer offer = MerchantOffers.CODEC.parse(access.createSerializationContext(NbtOps.INSTANCE), root).getOrThrow().get(0); out.addProperty("uses", offer.getUses()); out.addProperty("maxUses", offer.getMaxUses()); out.addProperty("rewardExp", offer.shouldRewardExp()); out.addProperty("xp", offer.getXp()); out.addProperty("priceMultiplier", offer.getPriceMultiplier()); out.addProperty("demand", offer.getDemand()); out.addProperty("specialPrice", offer.getSpecialPriceDiff()); } catch (RuntimeException ex) { out.addProperty("error", String.valueOf(ex.getMessage())); } return out; }
    private static JsonObject stackField(String path) { JsonObject out = new JsonObject(); out.addProperty("type", "stack"); out.addProperty("nbtPath", path); out.addProperty("codec", "ItemStack.OPTIONAL_CODEC"); return out; }
    /**
     * allowManual is set on every enum built here, alongside the listed options.
     */
    private static JsonObject choices(List<String> values) { JsonObject out = new JsonObject(); out.addProperty("type", "enum"); out.addProperty("allowManual", true); JsonArray options = new JsonArray(); values.forEach(options::add); out.add("options", options); return out; }
    /**
     * Each key's probe set is chosen by the type of its baseline tag. A byte gets -128, 0, 1 and
     * 127; a float gets both extremes, -1, 0 and 1; an int gets both extremes, -1, 0, 59 and 60.
     * Any other tag type is listed with its default and no probes. A key that is absent from the
     * baseline is skipped and produces no entry at all. Only byte keys in the named set are
     * relabelled boolean.
     */
    private static JsonObject section(Entity source, CompoundTag base, Set<String> names, RegistryAccess access) { JsonObject section = new JsonObject(); JsonObject fields = new JsonObject(); for (String key : names) { var value = base.get(key); if (value instanceof ByteTag) { JsonObject field = probe(source,base,key,access,ByteTag.valueOf((byte)-128),ByteTag.valueOf((byte)0),ByteTag.valueOf((byte)1),ByteTag.valueOf((byte)127)); if (Set.of("Invisible","Fixed","shadow","see_through","default_background").contains(key)) { field.addProperty("type","boolean"); field.addProperty("default", base.getBoolean(key).orElse(false)); } fields.add(key, field); } else if (value instanceof FloatTag) fields.add(key, probe(source,base,key,access,FloatTag.valueOf(-Float.MAX_VALUE),FloatTag.valueOf(-1F),FloatTag.valueOf(0F),FloatTag.valueOf(1F),FloatTag.valueOf(Float.MAX_VALUE))); else if (value instanceof IntTag) fields.add(key, probe(source,base,key,access,IntTag.valueOf(Integer.MIN_VALUE),IntTag.valueOf(-1),IntTag.valueOf(0),IntTag.valueOf(59),IntTag.valueOf(60),IntTag.valueOf(Integer.MAX_VALUE))); else if (value != null) { JsonObject field = new JsonObject(); field.addProperty("type", value.getType().getName()); field.add("default", EntityWorldEdit.json(value)); field.addProperty("nbtPath", key); fields.add(key, field); } }
        section.add("fields", fields); section.addProperty("source", "26.1.2 real entity factory/load/save probes; changed fields must survive loader"); return section; }
    /**
     * The type comes from the first candidate, so callers order candidates with that in mind.
     * Every candidate gets a new entity and a fresh copy of the baseline, so earlier rows cannot
     * affect later ones. "retained" compares the tag put in with the tag saved back, and a key the
     * loader dropped shows as JSON null. A runtime failure is caught per row, so one bad value
     * still leaves the other rows.
     */
    private static JsonObject probe(Entity source, CompoundTag base, String key, RegistryAccess access, Tag... candidates) { JsonObject field = new JsonObject(); field.addProperty("nbtPath", key); field.addProperty("type", candidates[0].getType().getName()); if (base.contains(key)) field.add("default", EntityWorldEdit.json(base.get(key))); JsonArray probes = new JsonArray(); for (Tag candidate : candidates) { JsonObject row = new JsonObject(); row.add("input", EntityWorldEdit.json(candidate)); try { Entity entity = source.getType().create(source.level(), EntitySpawnReason.COMMAND); CompoundTag tag = base.copy(); tag.put(key, candidate.copy()); EntityWorldEdit.load(entity, tag, access); CompoundTag saved = WorldTarget.saveEntity(entity, access); row.add("saved", saved.contains(key) ? EntityWorldEdit.json(saved.get(key)) : JsonNull.INSTANCE); row.addProperty("retained", Objects.equals(candidate, saved.get(key))); } catch (RuntimeException ex) { row.addProperty("error", ex.getMessage()); } probes.add(row); } field.add("loaderProbes", probes); field.addProperty("bounds", "See actual loaderProbes; no inferred range from sampled endpoints"); return field; }
    /**
     * getFilterBit(0) gives each hand or armor slot its base bit. A client adds an offset from
     * "offsets" to reach the bit for that action, so base bit b with the take offset 8 becomes bit
     * b+8.
     */
    private static JsonObject disabledSlots(Entity source, CompoundTag baseline, RegistryAccess access) { JsonObject field = probe(source, baseline, "DisabledSlots", access, IntTag.valueOf(0), IntTag.valueOf(-1), IntTag.valueOf(Integer.MAX_VALUE)); field.addProperty("type", "int"); field.addProperty("default", baseline.getInt("DisabledSlots").orElse(0)); JsonObject offsets = new JsonObject(); offsets.addProperty("lock", 0); offsets.addProperty("take", 8); offsets.addProperty("put", 16); field.add("offsets", offsets); JsonArray slots = new JsonArray(); for (EquipmentSlot slot : EquipmentSlot.values()) if (slot.getType() == EquipmentSlot.Type.HAND || slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) { JsonObject row = new JsonObject(); row.addProperty("slot", slot.getSerializedName()); row.addProperty("bit", slot.getFilterBit(0)); slots.add(row); } field.add("slots", slots); return field; }
    /**
     * Each option pairs the legacy id the codec writes with the direction's name, and the default
     * appears only when the baseline save holds Facing.
     */
    private static JsonObject facing(CompoundTag baseline) { JsonObject field = new JsonObject(); field.addProperty("type", "enum"); field.addProperty("nbtPath", "Facing"); field.addProperty("codec", "Direction.LEGACY_ID_CODEC"); field.addProperty("readOnly", true); if (baseline.contains("Facing")) field.add("default", EntityWorldEdit.json(baseline.get("Facing"))); JsonArray options = new JsonArray(); for (Direction direction : Direction.values()) { JsonObject row = new JsonObject(); row.add("value", Direction.LEGACY_ID_CODEC.encodeStart(JsonOps.INSTANCE, direction).getOrThrow()); row.addProperty("name", direction.getSerializedName()); options.add(row); } field.add("options", options); return field; }
}
