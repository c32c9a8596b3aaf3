/*
 * Works out the entity-specific part of an editor schema by building throwaway entities, saving
 * them to NBT, reloading them and comparing the results, so that only values which survive a
 * save/load cycle are offered as editable. `describe` is the single entry point; it fills the
 * attributes, extras, effects, pose and passengers sections, and reads sections that must already
 * exist in the output object. The private helpers build row shapes (`path`, `field`) or run
 * mutate-save-reload checks (`probe`, `probeInput`). Most probe failures are caught and recorded
 * as warning strings so that one bad field does not abort the whole description.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

final class EntitySchemaDetails {
   private EntitySchemaDetails() {}

   /**
    * The caller must already have put a "warnings" array, "variants" and "flags" arrays, and (when
    * the scale attribute is present) a "preview" object into `out`. Otherwise the lookups below
    * fail with null or cast errors that are not caught. Each "variants" entry needs `nbt.path[0]`
    * and each "flags" entry needs "common" and "key".
    */
   static void describe(Entity entity, Level level, HolderLookup.Provider lookup, JsonObject out) {
      JsonArray attributes = new JsonArray(), extras = new JsonArray();
      out.add("attributes", attributes); out.add("extras", extras);
      JsonArray warnings = out.getAsJsonArray("warnings");
      if (entity instanceof LivingEntity living) {
         // Walks the whole attribute registry but keeps only the attributes the given entity
         // actually carries. A fresh entity is built per attribute, so base values set while
         // testing one attribute never leak into the next.
         for (Holder.Reference<Attribute> holder : BuiltInRegistries.ATTRIBUTE.listElements().toList()) {
            if (!living.getAttributes().hasAttribute(holder)) continue;
            try {
               Entity fresh = EntitySchema.create(entity.getType(), level);
               AttributeInstance instance = ((LivingEntity)fresh).getAttribute(holder);
               // The base starts as the freshly built entity's value and is replaced by the
               // registered default supplier's value when one exists; `instance` is then forced to
               // that base before saving.
               double base = instance.getBaseValue();
               // Prefer the registered default supplier's base over the freshly constructed value.
               if (DefaultAttributes.hasSupplier(entity.getType())) {
                  AttributeSupplier supplier = DefaultAttributes.getSupplier(entity.getType());
                  if (supplier.hasAttribute(holder)) base = supplier.getBaseValue(holder);
               }
               instance.setBaseValue(base);
               CompoundTag saved = EntitySchema.save(fresh, lookup);
               LivingEntity re = (LivingEntity)EntitySchema.load(entity.getType(), level, lookup, saved);
               // Exact double equality is intended: the reloaded base must match bit for bit, or
               // the attribute is treated as not round-tripping.
               boolean roundtrip = re.getAttributeBaseValue(holder) == base;
               if (roundtrip && holder.value() instanceof RangedAttribute range) {
                  // A default that survives could still be recomputed by the loader, so a second,
                  // different value is tried. For example, base 20 gives delta max(1, 2) = 2 and
                  // candidate 22, capped at the attribute's max. If base already equals the max
                  // (say 1024 with max 1024), the candidate becomes max(min, 1024 − 102.4) =
                  // 921.6. A base of 0 gives delta 1.
                  double delta = Math.max(1.0D, Math.abs(base) * 0.1D);
                  double candidate = Math.min(range.getMaxValue(), base + delta);
                  if (candidate == base) candidate = Math.max(range.getMinValue(), base - delta);
                  instance.setBaseValue(candidate);
                  LivingEntity changed = (LivingEntity)EntitySchema.load(entity.getType(), level, lookup, EntitySchema.save(fresh, lookup));
                  roundtrip = changed.getAttributeBaseValue(holder) == candidate;
               }
               JsonObject row = new JsonObject(); row.addProperty("id", holder.key().identifier().toString()); row.addProperty("label", holder.value().getDescriptionId()); row.addProperty("base", base);
               // Recorded only when the entity being described has a base that differs from the
               // type default, for example after the entity was modified.
               if (living.getAttributeBaseValue(holder) != base) row.addProperty("effectiveDefaultBase", living.getAttributeBaseValue(holder));
               // An attribute is "common" only if it is ranged and both round-trip checks passed;
               // unranged attributes are always marked advanced even when they round-trip.
               boolean bounded = holder.value() instanceof RangedAttribute; row.addProperty("common", bounded && roundtrip); if (!bounded || !roundtrip) row.addProperty("advanced", true); if (!roundtrip) row.addProperty("roundtrip", false);
               if (!roundtrip) row.addProperty("reason", "Entity loader recomputes this base from other saved state (e.g. slime Size); edit that state instead.");
               if (holder.value() instanceof RangedAttribute range) { row.addProperty("min", range.getMinValue()); row.addProperty("max", range.getMaxValue()); }
               JsonObject nbt = path("attributes"); nbt.addProperty("idKey", "id"); nbt.addProperty("valueKey", "base"); nbt.addProperty("modifiersKey", "modifiers"); row.add("nbt", nbt); attributes.add(row);
               if (holder.is(Attributes.SCALE)) {
                  // Copies the saved scale entry as a sample by matching its "id" string. If the
                  // saved compound has no "attributes" list, `orElseThrow` throws and the catch
                  // below turns that into a warning for this attribute.
                  for (Tag entry : (net.minecraft.nbt.ListTag)saved.getList("attributes").orElseThrow()) if (entry instanceof CompoundTag compound && compound.getString("id").orElse("").equals(holder.key().identifier().toString())) row.add("sample", EntitySchema.json(entry));
                  JsonObject scale = new JsonObject();
                  scale.addProperty("attribute", holder.key().identifier().toString());
                  scale.addProperty("operation", "multiply");
                  scale.addProperty("baseline", living.getScale());
                  scale.addProperty("note", "Multiply width, height and eyeHeight by effective scale / baseline; age, size and pose also affect dimensions.");
                  // Assumes `out` already holds a "preview" object; the baseline is the living
                  // entity's current scale, so the client can divide the effective scale by it.
                  out.getAsJsonObject("preview").add("scale", scale);
               }
            } catch (RuntimeException ex) { warnings.add("attribute " + holder.key().identifier() + ": " + ex.getMessage()); }
         }
         try {
            // Uses the first registered mob effect as a sample, with duration 200 and amplifier 1.
            // It is encoded with registry-aware NBT ops so that the effect id is written as a
            // registry reference.
            Holder.Reference<MobEffect> effect = BuiltInRegistries.MOB_EFFECT.listElements().findFirst().orElseThrow();
            Tag encoded = MobEffectInstance.CODEC.encodeStart(lookup.createSerializationContext(NbtOps.INSTANCE), new MobEffectInstance(effect, 200, 1, true, false, true)).getOrThrow();
            // The sample effect replaces any saved "active_effects" on a snapshot of the real
            // entity. Effects count as supported only if `loadSave` yields a non-empty list back.
            CompoundTag input = EntitySchema.save(entity, lookup); ListTag list = new ListTag(); list.add(encoded); input.put("active_effects", list);
            CompoundTag saved = EntitySchema.loadSave(entity.getType(), level, lookup, input);
            if (!(saved.get("active_effects") instanceof ListTag actual) || actual.isEmpty()) throw new IllegalArgumentException("effects did not round-trip");
            JsonObject effects = path("active_effects"); effects.add("nbt", path("active_effects")); effects.addProperty("common", true); effects.addProperty("registry", "minecraft:mob_effect"); effects.addProperty("codec", "MobEffectInstance.CODEC"); effects.add("sample", EntitySchema.json(actual));
            JsonObject amp = new JsonObject(); amp.addProperty("min", 0); amp.addProperty("max", 255); effects.add("amplifier", amp);
            // The duration and amplifier bounds here are fixed constants written into the schema,
            // not values read from the codec.
            JsonObject duration = new JsonObject(); duration.addProperty("infinite", -1); duration.addProperty("controlMin", 1); duration.addProperty("codecMin", Integer.MIN_VALUE); duration.addProperty("codecMax", Integer.MAX_VALUE); duration.addProperty("default", 0); effects.add("duration", duration); effects.addProperty("shape", "{id:string,amplifier?:int,duration?:int,ambient?:boolean,show_particles?:boolean,show_icon?:boolean,hidden_effect?:compound}"); out.add("effects", effects);
            JsonArray normalization = new JsonArray();
            // Each probe value is written to both amplifier and duration of a copy of the encoded
            // sample, then decoded through the codec. The decoded pair, or the codec's error
            // message, is recorded so the editor can show how out-of-range input is handled.
            for (int value : new int[] {-1, 0, 1, 255, 256, Integer.MAX_VALUE, Integer.MIN_VALUE}) {
               CompoundTag candidate = (CompoundTag)encoded.copy(); candidate.putInt("amplifier", value); candidate.putInt("duration", value); JsonObject p = new JsonObject(); p.addProperty("input", value);
               try { MobEffectInstance decoded = MobEffectInstance.CODEC.parse(lookup.createSerializationContext(NbtOps.INSTANCE), candidate).getOrThrow(); p.addProperty("amplifier", decoded.getAmplifier()); p.addProperty("duration", decoded.getDuration()); } catch (RuntimeException ex) { p.addProperty("error", ex.getMessage()); }
               normalization.add(p); } effects.add("codecProbes", normalization);
         } catch (RuntimeException ex) { warnings.add("effects: " + ex.getMessage()); }
      }
      // These three probes run for every entity type; each records only the top-level keys that
      // change when the setter is applied and that then survive a reload.
      probe(entity, level, lookup, extras, warnings, "tags", e -> e.addTag("schema_probe"));
      probe(entity, level, lookup, extras, warnings, "fire", e -> e.setRemainingFireTicks(100));
      probe(entity, level, lookup, extras, warnings, "air", e -> e.setAirSupply(100));
      if (entity instanceof TamableAnimal) {
         // A fixed UUID is used as a recognisable owner so that the owner reference and tame flag
         // show up in the saved diff.
         probe(entity, level, lookup, extras, warnings, "owner", e -> { TamableAnimal a = (TamableAnimal)e; a.setOwnerReference(EntityReference.of(new UUID(1,2))); a.setTame(true, false); });
         probe(entity, level, lookup, extras, warnings, "sitting", e -> ((TamableAnimal)e).setOrderedToSit(true));
         // Unlike the probes, this stores the whole saved compound of a tamed entity as an SNBT
         // string for reference.
         Entity tame = EntitySchema.create(entity.getType(), level); ((TamableAnimal)tame).setOwnerReference(EntityReference.of(new UUID(1,2))); ((TamableAnimal)tame).setTame(true, true); out.addProperty("tamed_sample_nbt", EntitySchema.save(tame, lookup).toString());
      }
      // Runs only for mobs that report a loot table; the table id and a seed of 1 are injected
      // into a snapshot of the real entity.
      if (entity instanceof Mob mob) mob.getLootTable().ifPresent(key -> {
         CompoundTag lootInput = EntitySchema.save(entity, lookup); lootInput.putString("DeathLootTable", key.identifier().toString()); lootInput.putLong("DeathLootTableSeed", 1L);
         // Each of the two fields is listed only if the reloaded save holds exactly the injected
         // tag; a field that is dropped or changed is skipped without a warning.
         try { CompoundTag lootSaved = EntitySchema.loadSave(entity.getType(), level, lookup, lootInput); for (String field : List.of("DeathLootTable", "DeathLootTableSeed")) if (Objects.equals(lootInput.get(field), lootSaved.get(field))) extras.add(field(field, lootSaved.get(field))); } catch (RuntimeException lootEx) { warnings.add("loot table: " + lootEx.getMessage()); }
      });
      // The powered flag is injected as a byte true; `probeInput` adds a row only if it comes back
      // unchanged.
      if (entity instanceof Creeper) probeInput(entity, level, lookup, extras, "powered", ByteTag.valueOf(true));
      if (entity instanceof AbstractVillager) {
         try {
            // Builds a one-trade offer list from the first item whose default stack is not empty,
            // using that item as both cost and result.
            Item item = BuiltInRegistries.ITEM.stream().filter(i -> !i.getDefaultInstance().isEmpty()).findFirst().orElseThrow();
            MerchantOffers offers = new MerchantOffers(); offers.add(new MerchantOffer(new ItemCost(item), item.getDefaultInstance(), 1, 1, 0.0F));
            RegistryOps<Tag> ops = lookup.createSerializationContext(NbtOps.INSTANCE); Tag encoded = MerchantOffers.CODEC.encodeStart(ops, offers).getOrThrow();
            CompoundTag input = EntitySchema.save(entity, lookup); input.put("Offers", encoded); Entity loaded = EntitySchema.load(entity.getType(), level, lookup, input);
            // The loaded entity's private `offers` field is read through reflection and
            // re-encoded. A mismatch with the injected encoding throws, so no row is written and a
            // warning is recorded instead.
            java.lang.reflect.Field offersField = AbstractVillager.class.getDeclaredField("offers"); offersField.setAccessible(true); Tag re = MerchantOffers.CODEC.encodeStart(ops, (MerchantOffers)offersField.get(loaded)).getOrThrow(); if (!encoded.equals(re)) throw new IllegalArgumentException("Offers codec/load mismatch");
            // `roundtrip` records whether saving the loaded entity writes the same Offers tag
            // again. A false value still adds the row, because the codec and the load were already
            // verified above.
            JsonObject row = field("Offers", re); row.addProperty("present_by_default", false); boolean persisted = Objects.equals(re, EntitySchema.save(loaded, lookup).get("Offers")); row.addProperty("roundtrip", persisted); if (!persisted) row.addProperty("reason", "Codec and entity load verified; client save deliberately omits Offers. ServerLevel save pending."); extras.add(row);
         } catch (ReflectiveOperationException | RuntimeException ex) { warnings.add("offers: " + ex.getMessage()); }
      }
      JsonObject pose = new JsonObject();
      // Pose is tested on a fresh entity by saving before and after switching it to crouching. It
      // is "supported" only if the save changed and a reload of the crouching save reports
      // crouching.
      Entity posed = EntitySchema.create(entity.getType(), level); CompoundTag poseBefore = EntitySchema.save(posed, lookup); posed.setPose(Pose.CROUCHING); CompoundTag poseAfter = EntitySchema.save(posed, lookup);
      pose.addProperty("supported", !EntitySchema.diff(poseBefore, poseAfter).isEmpty() && EntitySchema.load(entity.getType(), level, lookup, poseAfter).getPose() == Pose.CROUCHING);
      pose.addProperty("advanced", true); pose.addProperty("reason", "Entity pose is transient unless the entity serializer persists it; armor stand Pose is limb rotations."); out.add("pose", pose);
      if (entity instanceof net.minecraft.world.entity.monster.zombie.Zombie) probe(entity, level, lookup, extras, warnings, "can_break_doors", e -> ((net.minecraft.world.entity.monster.zombie.Zombie)e).setCanBreakDoors(true));
      // Top-level keys of the real entity's save that already belong to a variant or a common flag
      // are excluded, so they are not described twice.
      CompoundTag baseline = EntitySchema.save(entity, lookup); Set<String> variantRoots = new HashSet<>(); out.getAsJsonArray("variants").forEach(v -> variantRoots.add(v.getAsJsonObject().getAsJsonObject("nbt").getAsJsonArray("path").get(0).getAsString()));
      Set<String> commonRoots = new HashSet<>(); out.getAsJsonArray("flags").forEach(flag -> { if (flag.getAsJsonObject().get("common").getAsBoolean()) commonRoots.add(flag.getAsJsonObject().get("key").getAsString()); });
      // Only numeric and compound roots are considered; lists, strings and other tag types are
      // skipped here.
      for (String key : baseline.keySet()) if (!commonRoots.contains(key) && !variantRoots.contains(key) && (baseline.get(key) instanceof NumericTag || baseline.get(key) instanceof CompoundTag)) {
         // An extras row with the same key, such as one written by a probe above, is reused so
         // that each key appears once. A newly built row drops its sample and nbt path, since the
         // default value replaces them.
         JsonObject found = null; for (JsonElement raw : extras) if (raw.getAsJsonObject().get("key").getAsString().equals(key)) { found = raw.getAsJsonObject(); break; } boolean existing = found != null; JsonObject row = found; if (row == null) { row = field(key, baseline.get(key)); row.remove("sample"); row.remove("sampleSnbt"); row.remove("nbt"); }
         row.addProperty("present_by_default", true); row.add("default", EntitySchema.json(baseline.get(key)));
         // Each numeric root is overwritten with an int tag even if it was stored as a byte or
         // short. What the entity saves back is recorded, as JSON null if the key disappears or as
         // the error message if loading fails.
         if (baseline.get(key) instanceof NumericTag) { JsonArray probes = new JsonArray(); for (int n : new int[] {-1, 0, 1, Integer.MAX_VALUE, Integer.MIN_VALUE}) { CompoundTag input = baseline.copy(); input.putInt(key, n); JsonObject p = new JsonObject(); p.addProperty("input", n); try { Tag value = EntitySchema.loadSave(entity.getType(), level, lookup, input).get(key); p.add("saved", value == null ? JsonNull.INSTANCE : EntitySchema.json(value)); } catch (RuntimeException ex) { p.addProperty("error", ex.getMessage()); } probes.add(p); } row.add("probes", probes); }
         if (!existing) extras.add(row);
      }
      // Passengers are described only as a fixed, advanced, non-common shape; nothing here loads
      // or checks them.
      JsonObject passengers = path("Passengers"); passengers.addProperty("advanced", true); passengers.addProperty("common", false); passengers.addProperty("shape", "list<entity compound with id; recursive Passengers>"); passengers.addProperty("typeCompatibilitySupported", false); passengers.addProperty("reason", "Riding acceptance depends on runtime state; direct entity load does not attach passengers."); out.add("passengers", passengers);
   }

   /**
    * Builds a JSON object of the form {"path": [key]}, the single-level path format used for every
    * row's NBT location.
    */
   private static JsonObject path(String key) { JsonObject out = new JsonObject(); JsonArray path = new JsonArray(); path.add(key); out.add("path", path); return out; }
   /**
    * Injects one tag into a save of the entity, reloads it, and adds a row only on exact equality.
    * Unlike `probe`, a failure here is silently ignored and produces no warning.
    */
   private static void probeInput(Entity entity, Level level, HolderLookup.Provider lookup, JsonArray extras, String key, Tag value) { CompoundTag input = EntitySchema.save(entity, lookup); input.put(key, value); try { Tag saved = EntitySchema.loadSave(entity.getType(), level, lookup, input).get(key); if (Objects.equals(value, saved)) { JsonObject row = field(key, saved); row.addProperty("present_by_default", false); extras.add(row); } } catch (RuntimeException ignored) {} }
   /**
    * Every row starts as not common and advanced; callers overwrite these flags or remove keys as
    * needed. Storage bounds are added only for byte, short and int tags, taken from the Java type
    * ranges.
    */
   private static JsonObject field(String key, Tag value) {
      JsonObject row = new JsonObject(); row.addProperty("key", key); row.addProperty("type", value.getType().getName()); row.add("nbt", path(key)); row.addProperty("common", false); row.addProperty("advanced", true); row.add("sample", EntitySchema.json(value));
      row.addProperty("sampleSnbt", value.toString());
      if (value instanceof ByteTag) { row.addProperty("storageMin", Byte.MIN_VALUE); row.addProperty("storageMax", Byte.MAX_VALUE); }
      else if (value instanceof ShortTag) { row.addProperty("storageMin", Short.MIN_VALUE); row.addProperty("storageMax", Short.MAX_VALUE); }
      else if (value instanceof IntTag) { row.addProperty("storageMin", Integer.MIN_VALUE); row.addProperty("storageMax", Integer.MAX_VALUE); }
      return row;
   }
   /**
    * Saves a fresh entity before and after applying `setter`, and reduces the differences to their
    * top-level keys in first-seen order. Each changed key is grafted on its own onto the untouched
    * "before" save, reloaded, and kept only if the re-saved tag equals it exactly. Keys removed by
    * the setter are skipped. `present_by_default` tells whether the key already existed before the
    * change.
    */
   private static void probe(Entity entity, Level level, HolderLookup.Provider lookup, JsonArray extras, JsonArray warnings, String id, java.util.function.Consumer<Entity> setter) { try { Entity fresh = EntitySchema.create(entity.getType(), level); CompoundTag before = EntitySchema.save(fresh, lookup); setter.accept(fresh); CompoundTag after = EntitySchema.save(fresh, lookup); Set<String> roots = new LinkedHashSet<>(); for (List<String> path : EntitySchema.diff(before, after)) roots.add(path.getFirst()); for (String key : roots) { Tag value = after.get(key); if (value == null) continue; CompoundTag edited = before.copy(); edited.put(key, value.copy()); Tag saved = EntitySchema.loadSave(entity.getType(), level, lookup, edited).get(key); if (!Objects.equals(value, saved)) continue; JsonObject row = field(key, value); row.addProperty("id", id); row.addProperty("present_by_default", before.contains(key)); extras.add(row); } } catch (RuntimeException ex) { warnings.add(id + ": " + ex.getMessage()); } }
}
