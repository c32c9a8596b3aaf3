/*
 * Probes an entity type by changing one property at a time on fresh instances and diffing their
 * saved NBT, and builds a JSON schema that tells an editor which NBT paths hold variants, flags,
 * equipment and numeric ranges. Fresh entities come from create, and their tags come from save
 * with the UUID removed, so two untouched instances of one type save equal tags and diff reports
 * only what a probe changed. Each candidate path is then written into the default tag and passed
 * through load and save, and it is dropped unless it comes back unchanged. Problems turns reported
 * load and save problems into exceptions, which describe catches and records as warnings.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.world.EntityWorldSchema;
import dev.pellano.editor.world.PlayerWorldEdit;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IntSummaryStatistics;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.ObjIntConsumer;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.animal.equine.Llama;
import net.minecraft.world.entity.animal.equine.Markings;
import net.minecraft.world.entity.animal.equine.Variant;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.VillagerDataHolder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

public final class EntitySchema {

    private EntitySchema() {}

    /**
     * Instantiates with the LOAD spawn reason, then loads the entity from its own saved tag, so a
     * fresh instance has gone through the same load path that load uses. A type that yields no
     * instance throws IllegalArgumentException, and so does any problem reported during that
     * reload.
     */
    public static Entity create(EntityType<?> type, Level level) {
        Entity e = type.create(level, EntitySpawnReason.LOAD);
        if (e == null) {
            throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityschema.900e3f0ed8", BuiltInRegistries.ENTITY_TYPE.getKey(type)));
        }
        Problems problems = new Problems();
        e.load(TagValueInput.create(problems, level.registryAccess(), save(e, level.registryAccess())));
        problems.check();
        return e;
    }

    /**
     * Serializes without the id, then removes the UUID and writes the registry id back. Removing
     * the UUID matters for the probes: each fresh entity has its own UUID, so without this every
     * diff between two instances would report a UUID change. Save problems throw before the tag is
     * built.
     */
    public static CompoundTag save(Entity entity, HolderLookup.Provider lookup) {
        Problems problems = new Problems();
        TagValueOutput output = TagValueOutput.createWithContext(problems, lookup);
        entity.saveWithoutId(output);
        problems.check();
        CompoundTag tag = output.buildResult();
        tag.remove("UUID");
        tag.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
        return tag;
    }

    /**
     * Normalizes a tag by loading it into a fresh entity and saving it again. The probes compare
     * the result with what they wrote to decide whether a value survives.
     */
    public static CompoundTag loadSave(EntityType<?> type, Level level, HolderLookup.Provider lookup, CompoundTag input) {
        Entity entity = load(type, level, lookup, input);
        return save(entity, lookup);
    }

    public static Entity load(EntityType<?> type, Level level, HolderLookup.Provider lookup, CompoundTag input) {
        Entity entity = create(type, level);
        Problems problems = new Problems();
        // On a client-side level, the attribute list is parsed with the packed attribute codec and
        // applied to the attribute map before the general load. A parse error throws through
        // getOrThrow.
        if (level.isClientSide() && entity instanceof LivingEntity living && input.contains("attributes")) {
            living.getAttributes().apply(AttributeInstance.Packed.LIST_CODEC.parse(lookup.createSerializationContext(NbtOps.INSTANCE), input.get("attributes")).getOrThrow());
        }
        entity.load(TagValueInput.create(problems, lookup, input));
        problems.check();
        // Recomputes the hitbox after loading, so fields such as size or age that were just loaded
        // are reflected in the dimensions.
        entity.refreshDimensions();
        return entity;
    }

    /**
     * Players get a separate schema from PlayerWorldEdit. For other types, later steps append to
     * the arrays placed in root here, so an early return still yields a root with every array
     * present.
     */
    public static JsonObject describe(EntityType<?> type, Level level, HolderLookup.Provider lookup) {
        if (type == EntityType.PLAYER) return PlayerWorldEdit.entitySchema();
        JsonObject root = new JsonObject();
        root.addProperty("id", BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
        JsonArray variants = new JsonArray();
        JsonArray equipment = new JsonArray();
        JsonArray flags = new JsonArray();
        JsonArray warnings = new JsonArray();
        root.add("variants", variants);
        root.add("equipment", equipment);
        root.add("flags", flags);
        root.add("warnings", warnings);
        // The preview size comes from the type's default dimensions, not from any probed instance.
        EntityDimensions dims = type.getDimensions();
        JsonObject preview = new JsonObject();
        preview.addProperty("width", dims.width());
        preview.addProperty("height", dims.height());
        preview.addProperty("eyeHeight", dims.eyeHeight());
        root.add("preview", preview);

        Entity defaultEntity;
        CompoundTag defaultNbt;
        try {
            defaultEntity = create(type, level);
            defaultNbt = save(defaultEntity, lookup);
        } catch (RuntimeException | LinkageError error) {
            root.addProperty("canBePreviewed", false);
            root.addProperty("available", false);
            warnings.add(error.toString());
            return root;
        }
        root.addProperty("available", true);
        root.addProperty("canBePreviewed", true);
        root.addProperty("defaults_source", "factory-load-save");
        // default_nbt is the tag from save, so it holds the id but no UUID.
        root.addProperty("default_nbt", defaultNbt.toString());

        // Every registered data component type is tried on the default entity. component returns
        // quietly for components the entity lacks, and a failure for one component becomes a
        // warning without stopping the others.
        for (DataComponentType<?> componentType : BuiltInRegistries.DATA_COMPONENT_TYPE) {
            try {
                component(defaultEntity, componentType, lookup, level, variants);
            } catch (RuntimeException | LinkageError error) {
                warnings.add(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(componentType) + ": " + error.getMessage());
            }
        }

        try { extras(defaultEntity, lookup, level, variants); } catch (RuntimeException | LinkageError error) { warnings.add("additional variants: " + error.getMessage()); }

        // Each common call applies one change to a fresh entity and records which top-level keys
        // changed and survive a round trip. custom_name sets a fixed literal instead of toggling,
        // and a change that alters nothing adds no flag.
        common(defaultEntity, lookup, level, flags, warnings, "silent", e -> e.setSilent(!e.isSilent()));
        common(defaultEntity, lookup, level, flags, warnings, "invulnerable", e -> e.setInvulnerable(!e.isInvulnerable()));
        common(defaultEntity, lookup, level, flags, warnings, "no_gravity", e -> e.setNoGravity(!e.isNoGravity()));
        common(defaultEntity, lookup, level, flags, warnings, "glowing", e -> e.setGlowingTag(!e.hasGlowingTag()));
        common(defaultEntity, lookup, level, flags, warnings, "custom_name_visible", e -> e.setCustomNameVisible(!e.isCustomNameVisible()));
        common(defaultEntity, lookup, level, flags, warnings, "custom_name", e -> e.setCustomName(Component.literal("schema probe")));
        if (defaultEntity instanceof Mob) {
            common(defaultEntity, lookup, level, flags, warnings, "left_handed", e -> ((Mob)e).setLeftHanded(!((Mob)e).isLeftHanded()));
            common(defaultEntity, lookup, level, flags, warnings, "can_pick_up_loot", e -> ((Mob)e).setCanPickUpLoot(!((Mob)e).canPickUpLoot()));
            common(defaultEntity, lookup, level, flags, warnings, "no_ai", e -> { Mob mob=(Mob)e; mob.setNoAi(!mob.isNoAi()); });
            // Persistence can only be switched on here, so its flag records the enabled value from
            // false to true only.
            common(defaultEntity, lookup, level, flags, warnings, "persistence", e -> ((Mob)e).setPersistenceRequired());
        }
        if (defaultEntity instanceof LivingEntity living) {
            // Health is set to half the maximum so that a default at full health shows a change in
            // the saved tag.
            common(defaultEntity, lookup, level, flags, warnings, "health", e -> ((LivingEntity)e).setHealth(((LivingEntity)e).getMaxHealth() / 2.0f));
            // The health flag then gets a range from 0 to the default entity's maximum health.
            // max_scope notes that a loaded variant or attribute set can produce another maximum.
            for (JsonElement f : flags) if (f.getAsJsonObject().get("id").getAsString().equals("health")) { f.getAsJsonObject().addProperty("min", 0); f.getAsJsonObject().addProperty("max", living.getMaxHealth()); f.getAsJsonObject().addProperty("max_scope", "default_entity; apply recomputes after variant/attributes load"); }
            // Put a recognizable item into each slot and locate where it ends up in the saved NBT.
            Item sentinel = BuiltInRegistries.ITEM.stream().filter(item -> !item.getDefaultInstance().isEmpty()).findFirst().orElseThrow();
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                try {
                    boolean direct = living.canUseSlot(slot);
                    Entity candidate = create(type, level);
                    CompoundTag requires = null;
                    // A slot the default entity can't use is skipped, except on an armor stand.
                    // There, showing arms may open the slot, and the NBT changes that caused this
                    // are kept as requires: the extra fields that must be set for the slot to hold
                    // items.
                    if (!direct) {
                        if (!(candidate instanceof ArmorStand stand)) continue;
                        CompoundTag before = save(candidate, lookup);
                        stand.setShowArms(true);
                        if (!stand.canUseSlot(slot)) continue;
                        requires = new CompoundTag();
                        CompoundTag after = save(candidate, lookup);
                        for (List<String> path : diff(before, after)) put(requires, path, get(after, path).copy());
                    }
                    // A new baseline is saved after any show-arms change, so the next diff shows
                    // only the effect of the item.
                    CompoundTag before = save(candidate, lookup);
                    ((LivingEntity)candidate).setItemSlot(slot, new ItemStack(sentinel));
                    CompoundTag after = save(candidate, lookup);
                    for (List<String> candidatePath : diff(before, after)) {
                        List<String> path = new ArrayList<>(candidatePath);
                        // A new item compound shows up in diff as its leaf paths. Keys are sorted,
                        // so for an item holding count and id, the count path comes first and is
                        // skipped because it is not a compound. The id path, trimmed of its last
                        // element, points at the item compound itself.
                        if (!path.isEmpty() && path.getLast().equals("id")) path.removeLast();
                        Tag tag = get(after, path);
                        // A path is accepted only when it holds a compound whose id is the
                        // sentinel's, which filters out side changes elsewhere. The first such
                        // path wins, and the loop breaks.
                        if (tag instanceof CompoundTag itemTag && itemTag.getString("id").orElse("").equals(BuiltInRegistries.ITEM.getKey(sentinel).toString())) {
                            JsonObject row = new JsonObject(); row.addProperty("slot", slot.getSerializedName()); row.add("nbtPath", jsonPath(path)); row.addProperty("canHold", direct);
                            if (requires != null) { row.add("requires", json(requires)); row.addProperty("requiresSnbt", requires.toString()); }
                            // For mobs, the current drop chance is recorded and a guaranteed drop
                            // is set. The first numeric value that changes as a result is taken as
                            // the drop chance path.
                            if (candidate instanceof Mob mob) {
                                row.addProperty("dropChance", mob.getDropChances().byEquipment(slot));
                                CompoundTag dropBefore = save(candidate, lookup);
                                mob.setGuaranteedDrop(slot);
                                CompoundTag dropAfter = save(candidate, lookup);
                                for (List<String> dropPath : diff(dropBefore, dropAfter)) if (get(dropAfter, dropPath) instanceof NumericTag) { row.add("dropChancePath", jsonPath(dropPath)); break; }
                            }
                            equipment.add(row); break;
                        }
                    }
                } catch (RuntimeException | LinkageError error) { warnings.add("equipment " + slot + ": " + error.getMessage()); }
            }
        }
        // Ageable mobs get a baby flag plus the raw age values that a fresh baby and a fresh adult
        // hold, read through ageValue.
        if (defaultEntity instanceof AgeableMob) {
            common(defaultEntity, lookup, level, flags, warnings, "baby", e -> ((AgeableMob)e).setBaby(true));
            for (JsonElement f : flags) {
                JsonObject object = f.getAsJsonObject();
                if (object.has("id") && object.get("id").getAsString().equals("baby")) {
                try { object.addProperty("babyAge", ageValue(defaultEntity, level, true)); object.addProperty("adultAge", ageValue(defaultEntity, level, false)); } catch (RuntimeException error) { warnings.add("age: " + error.getMessage()); }
                // The label marks client-side levels as keeping only the baby sign and server
                // levels as keeping the exact age.
                object.addProperty("roundtrip", level.isClientSide() ? "baby-sign-only" : "exact");
                }
            }
        } else if (defaultEntity instanceof Zombie) {
            // Zombies are not AgeableMob, so their baby flag uses the zombie setter instead.
            common(defaultEntity, lookup, level, flags, warnings, "baby", e -> ((Zombie)e).setBaby(true));
        }
        if (defaultEntity instanceof ArmorStand) common(defaultEntity, lookup, level, flags, warnings, "show_arms", e -> ((ArmorStand)e).setShowArms(true));
        // Flags are keyed by their NBT key. Any top-level key of the default tag that no probe
        // claimed is added as an advanced, non-common field with its default value, so every key
        // of default_nbt appears in flags.
        Set<String> known = new HashSet<>();
        for (JsonElement f : flags) known.add(f.getAsJsonObject().get("key").getAsString());
        for (String key : defaultNbt.keySet()) if (!known.contains(key)) { JsonObject f = field(key, defaultNbt.get(key), true); f.addProperty("common", false); f.addProperty("advanced", true); flags.add(f); }
        // Further details and world views are written into the same root by other classes.
        EntitySchemaDetails.describe(defaultEntity, level, lookup, root);
        root.add("views", EntityWorldSchema.describe(defaultEntity, level.registryAccess()));
        return root;
    }

    /**
     * Only three kinds of current value get candidate values: registry holders with a key, enums
     * and booleans. Other kinds, absent components and components without a codec are skipped.
     */
    @SuppressWarnings({"unchecked","rawtypes"})
    private static <T> void component(Entity src, DataComponentType<T> type, HolderLookup.Provider lookup, Level level, JsonArray out) {
        T initial = (T) src.get(type);
        if (initial == null || type.codec() == null) return;
        List<T> values = new ArrayList<>();
        String kind; String registry=null;
        if (initial instanceof Holder<?> holder && holder.unwrapKey().isPresent()) {
            kind = "holder"; var key = holder.unwrapKey().orElseThrow().registryKey(); registry = key.identifier().toString();
            HolderLookup.RegistryLookup<Object> hl = lookup.lookupOrThrow((ResourceKey)key);
            // Listing stops at 257 elements, one past the limit, so an oversized registry is
            // detected without walking all of it.
            hl.listElements().limit(257L).forEach(h -> values.add((T) h));
        } else if (initial instanceof Enum<?> e) {
            kind = "enum"; for (Object o : e.getDeclaringClass().getEnumConstants()) values.add((T) o);
        } else if (initial instanceof Boolean) { kind = "bool"; for (boolean b : new boolean[]{false,true}) values.add((T)Boolean.valueOf(b)); }
        else return;
        if (values.size() > 256) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityschema.190764b5c0"));
        List<Choice> choices = new ArrayList<>();
        for (T value : values) {
            // Labels come from the component codec: a primitive encoding gives its plain text, and
            // anything else gives its JSON text. The check rejects a value that the entity did not
            // actually keep.
            var encoded = type.codec().encodeStart(lookup.createSerializationContext(JsonOps.INSTANCE), value).getOrThrow();
            choices.add(new Choice(encoded.isJsonPrimitive() ? encoded.getAsString() : encoded.toString(), entity -> entity.setComponent((DataComponentType)type, value), entity -> Objects.equals(entity.get((DataComponentType)type), value)));
        }
        JsonObject variant = variant(src, lookup, level, BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString(), kind, choices);
        // registry is set only for holder values, naming the registry that the options were drawn
        // from.
        if (variant != null) { if (registry != null) variant.addProperty("registry", registry); out.add(variant); }
    }

    /**
     * The two-argument form uses a check that accepts any entity, for setters whose effect isn't
     * read back directly.
     */
    private record Choice(String label, Consumer<Entity> setter, Predicate<Entity> check) { Choice(String label, Consumer<Entity> setter) { this(label, setter, entity -> true); } }

    // Applies each choice to a fresh entity, picks the NBT path changed most often and keeps it only if every value survives a load/save round trip.
    private static JsonObject variant(Entity src, HolderLookup.Provider lookup, Level level, String id, String kind, List<Choice> choices) {
        // before is the source entity's tag. Each choice's value is later written into a copy of
        // it, and its value at the winning path becomes the default.
        CompoundTag before = save(src, lookup); List<CompoundTag> saved = new ArrayList<>(); List<String> path = null; Map<List<String>, Integer> votes = new LinkedHashMap<>();
        for (Choice choice : choices) {
            Entity candidate = create(src.getType(), level); CompoundTag old = save(candidate, lookup); choice.setter.accept(candidate);
            // A choice whose check fails on the live entity discards the whole variant, not just
            // that option.
            if (!choice.check.test(candidate)) return null; CompoundTag now = save(candidate, lookup); saved.add(now);
            // Every changed path outside attributes gets one vote per choice that changed it.
            for (List<String> changed : diff(old, now)) if (!changed.getFirst().equals("attributes")) votes.merge(changed, 1, Integer::sum);
        }
        // The path that the most choices changed wins. On a tie, the earliest path seen wins,
        // because LinkedHashMap keeps insertion order and max keeps the earlier of equal entries.
        path = votes.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
        if (path == null) return null;
        JsonArray options = new JsonArray(); long mask = 0; Tag baseline = get(before, path);
        for (int i = 0; i < choices.size(); i++) {
            // A choice that left the winning path empty also discards the variant. Every other
            // choice must load back to the same value and still pass its check.
            Tag value = get(saved.get(i), path); if (value == null) return null;
            CompoundTag input = before.copy(); put(input, path, value.copy());
            Entity loaded = load(src.getType(), level, lookup, input); CompoundTag roundtrip = save(loaded, lookup);
            if (!Objects.equals(value, get(roundtrip, path)) || !choices.get(i).check.test(loaded)) return null;
            JsonObject option = new JsonObject(); option.add("value", json(value)); option.addProperty("snbt", value.toString()); option.addProperty("label", choices.get(i).label); options.add(option);
            // mask gathers every bit in which a numeric option differs from the default. With
            // default 0 and options 0, 1, 2 and 3, it becomes 3. It stays 0, and is omitted, when
            // the values are not numeric or all equal the default.
            if (value instanceof NumericTag n && baseline instanceof NumericTag b) mask |= n.longValue() ^ b.longValue();
        }
        JsonObject out = new JsonObject(); out.addProperty("id", id); out.addProperty("label", id); out.addProperty("kind", kind);
        JsonObject nbt = new JsonObject(); nbt.add("path", jsonPath(path)); nbt.addProperty("valueFormat", "snbt"); if (mask != 0) nbt.addProperty("mask", mask); out.add("nbt", nbt);
        // The default is JSON null when the source entity has no value at the path.
        out.add("default", baseline == null ? JsonNull.INSTANCE : json(baseline)); out.add("options", options); return out;
    }

    private static void extras(Entity src, HolderLookup.Provider lookup, Level level, JsonArray out) {
        // Horse markings are set through the private setVariantAndMarkings by reflection, keeping
        // the current coat variant. Reflection failures become IllegalStateException.
        if (src instanceof Horse horse) {
            List<Choice> choices = new ArrayList<>();
            for (Markings marking : Markings.values()) choices.add(new Choice(marking.name().toLowerCase(Locale.ROOT), e -> { try { Method m = Horse.class.getDeclaredMethod("setVariantAndMarkings", Variant.class, Markings.class); m.setAccessible(true); m.invoke(e, ((Horse)e).getVariant(), marking); } catch (ReflectiveOperationException x) { throw new IllegalStateException(x); } }));
            add(out, variant(src, lookup, level, "horse/markings", "enum", choices));
        }
        // Professions are listed from the registry, and each is applied by replacing the
        // profession in the current villager data.
        if (src instanceof VillagerDataHolder) {
            List<Choice> choices = new ArrayList<>();
            lookup.lookupOrThrow(Registries.VILLAGER_PROFESSION).listElements().forEach(h -> choices.add(new Choice(h.key().identifier().toString(), e -> { VillagerDataHolder v=(VillagerDataHolder)e; v.setVillagerData(v.getVillagerData().withProfession(h)); })));
            add(out, variant(src, lookup, level, "villager/profession", "holder", choices));
        }
        if (src instanceof VillagerDataHolder) {
            List<Choice> choices = new ArrayList<>();
            // Villager levels are probed as the fixed values 1 to 5.
            for (int i = 1; i <= 5; ++i) { final int n = i; choices.add(new Choice(Integer.toString(n), e -> { VillagerDataHolder v=(VillagerDataHolder)e; v.setVillagerData(v.getVillagerData().withLevel(n)); })); }
            add(out, variant(src, lookup, level, "villager/level", "int", choices));
        }
        // Llama strength uses a reflective setter. Slime and phantom size use public setters; all
        // three go through bounded.
        if (src instanceof Llama) {
            bounded(src, lookup, level, out, "llama/strength", e -> ((Llama)e).getStrength(), (e,v) -> { try { Method m=Llama.class.getDeclaredMethod("setStrength", int.class); m.setAccessible(true); m.invoke(e,v); } catch (ReflectiveOperationException x){throw new IllegalStateException(x);} });
        }
        if (src instanceof Slime) bounded(src, lookup, level, out, "slime/size", e -> ((Slime)e).getSize(), (e,v) -> ((Slime)e).setSize(v,false));
        if (src instanceof Phantom) bounded(src, lookup, level, out, "phantom/size", e -> ((Phantom)e).getPhantomSize(), (e,v) -> ((Phantom)e).setPhantomSize(v));
    }

    // Finds the clamped range of an int property by setting extreme values, then probes how the loader treats out-of-range input.
    private static void bounded(Entity src, HolderLookup.Provider lookup, Level level, JsonArray out, String id, ToIntFunction<Entity> get, ObjIntConsumer<Entity> set) {
        // Writing Integer.MIN_VALUE and Integer.MAX_VALUE into fresh entities and reading them
        // back gives the range the setter clamps to. If it clamps to 1..5, min is 1, max is 5, and
        // five choices are built.
        Entity low = create(src.getType(), level), high = create(src.getType(), level); set.accept(low, Integer.MIN_VALUE); set.accept(high, Integer.MAX_VALUE);
        // The span is computed as a long. For an unclamped setter, max minus min as an int would
        // overflow to -1 and pass the 256 check, while the long difference of 4294967295 fails it.
        int min = get.applyAsInt(low), max = get.applyAsInt(high); if (min > max || (long) max - min > 256L) return;
        List<Choice> choices = new ArrayList<>(); for (int i = min; i <= max; ++i) { final int v = i; choices.add(new Choice(Integer.toString(i), e -> set.accept(e, v))); }
        JsonObject row = variant(src, lookup, level, id, "int", choices); if (row != null) {
            // semanticMin and semanticMax are what the getter reports. min and max come from the
            // stored option values, which can differ when the entity saves the value in another
            // form.
            row.addProperty("semanticMin", min); row.addProperty("semanticMax", max); IntSummaryStatistics stats = row.getAsJsonArray("options").asList().stream().mapToInt(j -> j.getAsJsonObject().get("value").getAsInt()).summaryStatistics(); row.addProperty("min", stats.getMin()); row.addProperty("max", stats.getMax());
            // Each probe writes a raw int, including both extremes, into the default entity's tag
            // at the found path. It records what loadSave keeps there, or the error message if
            // loading fails.
            List<String> path = EntitySchemaValidation.path(row.getAsJsonObject("nbt").getAsJsonArray("path")); JsonArray probes = new JsonArray(); for (int input : new int[]{Integer.MIN_VALUE, -1, 0, 1, Integer.MAX_VALUE}) { CompoundTag tag = save(src, lookup); put(tag, path, IntTag.valueOf(input)); JsonObject probe = new JsonObject(); probe.addProperty("input", input); try { Tag saved = get(loadSave(src.getType(), level, lookup, tag), path); probe.add("saved", saved == null ? JsonNull.INSTANCE : json(saved)); } catch (RuntimeException error) { probe.addProperty("error", error.getMessage()); } probes.add(probe); }
            row.add("loaderProbes", probes);
            out.add(row);
        }
    }

    private static void add(JsonArray array, JsonObject element) { if (element!=null) array.add(element); }

    /**
     * Only changes at the top level of the tag count, and attributes are skipped. Each changed key
     * becomes a flag only if writing its new value into the untouched tag survives loadSave
     * unchanged, so one setter can yield several flags or none.
     */
    private static void common(Entity src, HolderLookup.Provider lookup, Level level, JsonArray flags, JsonArray warnings, String id, Consumer<Entity> setter) {
        try {
            Entity candidate = create(src.getType(), level); CompoundTag before = save(candidate, lookup); setter.accept(candidate); CompoundTag after = save(candidate, lookup);
            for (List<String> path : diff(before, after)) {
                if (path.size() != 1 || path.getFirst().equals("attributes")) continue;
                Tag enabled = get(after, path); if (enabled == null) continue; CompoundTag input = before.copy(); put(input, path, enabled.copy());
                if (!Objects.equals(enabled, get(loadSave(src.getType(), level, lookup, input), path))) continue;
                // ByteTag is tested before the general NumericTag, since a byte is also numeric.
                // For byte flags, default is true only when the default value is non-zero, and
                // false when the key is absent.
                JsonObject field = field(path.getFirst(), get(before, path), before.contains(path.getFirst())); field.addProperty("id", id); field.addProperty("common", true); field.addProperty("type", id.equals("custom_name") ? "component" : enabled instanceof ByteTag ? "byte-bool" : enabled instanceof FloatTag ? "float" : enabled instanceof NumericTag ? "int" : "string"); if (enabled instanceof ByteTag) field.addProperty("default", get(before, path) instanceof NumericTag n && n.doubleValue() != 0D); field.add("enabledValue", json(enabled)); field.addProperty("enabledSnbt", enabled.toString()); flags.add(field);
            }
        } catch (RuntimeException | LinkageError error) { warnings.add(id + ": " + error.getMessage()); }
    }

    /**
     * present records whether the key was in the default tag. A missing value gives the type
     * unknown and a JSON null default.
     */
    private static JsonObject field(String key, Tag value, boolean present) { JsonObject o=new JsonObject(); o.addProperty("key", key); o.addProperty("type", value == null ? "unknown" : value.getType().getName()); o.add("default", value == null ? JsonNull.INSTANCE : json(value)); o.addProperty("present_by_default", present); return o; }
    /**
     * Reads the private age field by reflection after calling setBaby on a fresh entity.
     * Reflection failures become IllegalStateException, which describe reports as an age warning.
     */
    private static int ageValue(Entity source, Level level, boolean baby) { try { Entity e = create(source.getType(), level); ((AgeableMob)e).setBaby(baby); Field f = AgeableMob.class.getDeclaredField("age"); f.setAccessible(true); return f.getInt(e); } catch (ReflectiveOperationException error) { throw new IllegalStateException(error); } }
    /**
     * Converts through the codec ops, so compounds become JSON objects and lists become arrays.
     */
    public static JsonElement json(Tag tag) { return NbtOps.INSTANCE.convertTo(JsonOps.INSTANCE, tag); }
    private static JsonArray jsonPath(List<String> path) { JsonArray array=new JsonArray(); path.forEach(array::add); return array; }
    /**
     * An empty path returns root. A missing key, or a non-compound value on the way, gives null.
     */
    public static Tag get(CompoundTag root, List<String> path) { Tag current=root; for (String key : path) { if (current instanceof CompoundTag compound) current=compound.get(key); else return null; } return current; }
    /**
     * Intermediate keys that are missing or hold a non-compound are replaced by empty compounds.
     * The path must not be empty, since getLast throws on an empty list.
     */
    public static void put(CompoundTag root, List<String> path, Tag value) { CompoundTag current=root; for (int i=0;i<path.size()-1;++i) { String key=path.get(i); if (!(current.get(key) instanceof CompoundTag)) current.put(key, new CompoundTag()); current=(CompoundTag) current.get(key); } current.put(path.getLast(), value); }

    /**
     * Returns the path of each leaf that differs. For example, {a:{b:1}} against {a:{b:2,c:3}}
     * gives [a,b] and then [a,c].
     */
    public static List<List<String>> diff(CompoundTag left, CompoundTag right) { List<List<String>> changed=new ArrayList<>(); diffAt(left,right,new ArrayList<>(),changed); return changed; }
    private static void diffAt(CompoundTag left, CompoundTag right, List<String> prefix, List<List<String>> out) {
        // Keys are visited in sorted order, so the same changes always come out in the same order
        // across probes.
        Set<String> keys=new TreeSet<>(left.keySet()); keys.addAll(right.keySet());
        // A compound on the right is recursed into even when the left key is missing, by treating
        // the missing side as empty, so a new compound reports each of its leaves. A removed
        // compound, a type change or a changed list is reported as a single path.
        for (String key : keys) { Tag lhs=left.get(key), rhs=right.get(key); if (Objects.equals(lhs,rhs)) continue; List<String> path=new ArrayList<>(prefix); path.add(key); if (rhs instanceof CompoundTag rc && (lhs == null || lhs instanceof CompoundTag)) diffAt(lhs instanceof CompoundTag lc ? lc : new CompoundTag(), rc, path, out); else if (lhs instanceof CompoundTag lc && rhs instanceof CompoundTag rc) diffAt(lc, rc, path, out); else out.add(path); }
    }

    /**
     * Collects every problem into one flat list, since forChild hands back this same reporter.
     * check then throws once with all of them. Each load or save uses its own instance and checks
     * it right after.
     */
    public static final class Problems implements ProblemReporter {
        final List<String> errors = new ArrayList<>();
        @Override public ProblemReporter forChild(PathElement path) { return this; }
        @Override public void report(Problem problem) { errors.add(problem.toString()); }
        public void check() { if (!errors.isEmpty()) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityschema.91b96ec4cc", errors)); }
    }
}
