/*
 * Builds a numbered, deterministic list of item stacks that together exercise every persistent
 * minecraft-namespace data component registered in the running game, optionally followed by one
 * stack built from modded registry entries. create first turns each embedded JSON fixture into a
 * stack through the data fixer and the item codec, and checks that every component the fixture
 * names really differs from the plain item's default. It then fills any component still uncovered
 * with a sample from ComponentSamples. Every produced stack is renamed and tagged with the MARKER
 * lore line by markTree, which recurses into container and bundle contents, and must pass
 * roundTrip's strict validation and stable NBT re-encoding.
 */
package dev.pellano.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import dev.pellano.editor.registry.ComponentSamples;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.SharedConstants;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.References;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.Enchantment;

/** Deterministic exercise set for all official components plus loaded modded items. */
public final class TestKit {
    /**
     * Matched by exact plain-string equality in markTree and owned, so a lore line with any other
     * text is never treated as this tool's tag.
     */
    static final String MARKER = "物品工坊测试道具 / 26.1.2 / v1";

    /** One exact component use, identity, and live rebuilt test stack. */
    public record Specimen(int number, String title, Set<String> components, ItemStack stack) {}

    private TestKit() {}

    /** Persistent component paths registered by the loaded game rather than hard-coded. */
    public static Set<String> expectedComponents() {
        // Recomputed from the live registry on every call; modded component types and transient
        // ones are left out, and the returned set is immutable.
        Set<String> out = new HashSet<>();
        BuiltInRegistries.DATA_COMPONENT_TYPE.forEach(type -> {
            Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            if (!type.isTransient() && id.getNamespace().equals("minecraft")) out.add(id.getPath());
        });
        return Set.copyOf(out);
    }

    /**
     * Fixtures are processed first, then uncovered components, then the optional modded entry; any
     * failure throws instead of returning a partial list, and the returned list is immutable.
     */
    public static List<Specimen> create(HolderLookup.Provider registries, boolean includeModded) {
        ArrayList<Specimen> out = new ArrayList<>();
        // Union of all accepted fixture keys and synthesized keys; it must equal
        // expectedComponents before the method returns.
        HashSet<String> covered = new HashSet<>();
        // Fixture errors are gathered here so that one exception reports every broken fixture at
        // once instead of stopping at the first.
        ArrayList<String> failures = new ArrayList<>();
        for (JsonElement value : JsonParser.parseString(EMBEDDED).getAsJsonArray()) {
            JsonObject fixture = value.getAsJsonObject();
            int number = fixture.get("n").getAsInt();
            String title = fixture.get("title").getAsString();
            HashSet<String> keys = new HashSet<>();
            // Only the listed keys count as covered; "values" may set more, as fixture 1 sets
            // max_stack_size without listing it, and such extras are neither checked nor counted.
            fixture.getAsJsonArray("keys").forEach(name -> keys.add(name.getAsString()));
            try {
                // Run the fixture through the data fixer from version 4790 to the current one
                // before decoding it.
                JsonObject encoded = new JsonObject();
                // Shapes the fixture as the id/count/components object that ItemStack.CODEC reads,
                // always with a count of 1.
                encoded.addProperty("id", fixture.get("base").getAsString());
                encoded.addProperty("count", 1);
                encoded.add("components", fixture.getAsJsonObject("values"));
                // Component keys default to the minecraft namespace.
                JsonObject qualified = new JsonObject();
                // Qualifies each component key, for example "max_damage" becomes
                // "minecraft:max_damage" and "wolf/variant" becomes "minecraft:wolf/variant";
                // values are moved over unchanged.
                encoded.getAsJsonObject("components").entrySet().forEach(entry -> qualified.add(
                        Identifier.withDefaultNamespace(entry.getKey()).toString(), entry.getValue()));
                encoded.add("components", qualified);
                encoded = DataFixers.getDataFixer().update(References.ITEM_STACK,
                        new Dynamic<>(JsonOps.INSTANCE, encoded), 4790,
                        SharedConstants.getCurrentVersion().dataVersion().version()).getValue().getAsJsonObject();
                // Drop keys whose component type is not registered in this game version.
                keys.removeIf(name -> !BuiltInRegistries.DATA_COMPONENT_TYPE
                        .containsKey(Identifier.withDefaultNamespace(name)));
                // Registry-aware JSON ops let tag references, enchantments, trim materials and
                // similar registry ids in the values resolve; a decode error throws here and is
                // caught below.
                ItemStack stack = ItemStack.CODEC.parse(
                        registries.createSerializationContext(JsonOps.INSTANCE), encoded).getOrThrow();
                // A fresh stack of the same item carries only that item's default components and
                // serves as the reference for nonDefault.
                ItemStack base = new ItemStack(stack.getItem());
                for (String key : keys) {
                    DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE
                            .getValue(Identifier.withDefaultNamespace(key));
                    // A key fails if its component is missing from the decoded stack, is
                    // transient, or encodes the same as the item's default; for example, listing a
                    // value the item already has by default is rejected.
                    if (type == null || type.isTransient() || !nonDefault(stack, base, type, registries))
                        throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.testkit.affbff0490", key));
                }
                // Marking happens before roundTrip, so the check covers the stack exactly as it is
                // handed out, name and lore included.
                markTree(stack, EditorI18n.tr("cadeditor.message.testkit.186a5be89d", number, title), 0);
                roundTrip(stack, registries);
                out.add(new Specimen(number, title, Set.copyOf(keys), stack));
                covered.addAll(keys);
            } catch (RuntimeException error) {
                failures.add(EditorI18n.tr("cadeditor.message.testkit.e97cc13da4", number, keys, error.getMessage()));
            }
        }
        // Checked only after all fixtures ran, so no synthesized entries are built while any
        // fixture is broken.
        if (!failures.isEmpty())
            throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.testkit.3ca8a351f5", String.join("\n", failures)));
        // Synthesized entries name only the uncovered registered vanilla component they exercise.
        for (String key : new TreeSet<>(expectedComponents())) {
            if (covered.contains(key)) continue;
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE
                    .getValue(Identifier.withDefaultNamespace(key));
            // Unlike fixture errors, failures from this sample, markTree or roundTrip propagate at
            // once and are not collected.
            ItemStack stack = ComponentSamples.nonDefault(type, registries);
            int number = out.size() + 1;
            markTree(stack, EditorI18n.tr("cadeditor.message.testkit.186a5be89d", number, key), 0);
            roundTrip(stack, registries);
            // The title of a synthesized specimen is simply the component path it exercises.
            out.add(new Specimen(number, key, Set.of(key), stack));
            covered.add(key);
        }
        // Fails if covered misses an expected path or holds one outside that set.
        if (!covered.equals(expectedComponents()))
            throw new IllegalStateException(EditorI18n.tr("cadeditor.message.testkit.251bde4be1"));
        if (includeModded) {
            // Modded failures are rewrapped with the cause kept; the vanilla specimens built so
            // far are discarded along with the call.
            try {
                addModded(out, registries);
            } catch (RuntimeException error) {
                throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.testkit.aef5f23c79", error.getMessage()), error);
            }
        }
        return List.copyOf(out);
    }

    /**
     * Compares the two values by their NBT encodings, so the decision rests on serialized content.
     * It returns false when the stack lacks the component and true when only the default lacks it;
     * encoding errors throw and are caught in create.
     */
    private static <T> boolean nonDefault(ItemStack stack, ItemStack base, DataComponentType<T> type,
                                          HolderLookup.Provider registries) {
        T sample = stack.get(type);
        T original = base.get(type);
        if (sample == null) return false;
        if (original == null) return true;
        RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        return !type.codec().encodeStart(ops, sample).getOrThrow()
                .equals(type.codec().encodeStart(ops, original).getOrThrow());
    }

    /**
     * Picks the alphabetically first non-minecraft item id, enchantment and mob effect, each
     * ordered by its full id string, so "aaa:x" sorts before "zzz:a". Enchantments come from the
     * provided registry lookup, while items and effects come from the built-in registries.
     */
    private static void addModded(ArrayList<Specimen> out, HolderLookup.Provider registries) {
        Optional<Identifier> item = BuiltInRegistries.ITEM.keySet().stream()
                .filter(id -> !id.getNamespace().equals("minecraft"))
                .sorted(Comparator.comparing(Object::toString)).findFirst();
        Optional<Holder.Reference<Enchantment>> enchant = registries
                .lookupOrThrow(Registries.ENCHANTMENT).listElements()
                .filter(holder -> !holder.key().identifier().getNamespace().equals("minecraft"))
                .sorted(Comparator.comparing(holder -> holder.key().identifier().toString()))
                .findFirst();
        Optional<Identifier> effect = BuiltInRegistries.MOB_EFFECT.keySet().stream()
                .filter(id -> !id.getNamespace().equals("minecraft"))
                .sorted(Comparator.comparing(Object::toString)).findFirst();
        // With no modded content of any of the three kinds, nothing is appended.
        if (item.isEmpty() && enchant.isEmpty() && effect.isEmpty()) return;
        JsonObject data = new JsonObject();
        // Falls back to plain paper when only a modded enchantment or effect exists, so those can
        // still be carried on a vanilla item.
        data.addProperty("id", item.map(Object::toString).orElse("minecraft:paper"));
        data.addProperty("count", 1);
        JsonObject components = new JsonObject();
        enchant.ifPresent(holder -> {
            JsonObject levels = new JsonObject();
            // Encodes the enchantments component as a map from enchantment id to level, here level
            // 1.
            levels.addProperty(holder.key().identifier().toString(), 1);
            components.add("minecraft:enchantments", levels);
        });
        effect.ifPresent(id -> {
            JsonObject contents = new JsonObject();
            JsonArray effects = new JsonArray();
            JsonObject instance = new JsonObject();
            instance.addProperty("id", id.toString());
            // Duration is in game ticks; no amplifier is given.
            instance.addProperty("duration", 200);
            effects.add(instance);
            contents.add("custom_effects", effects);
            components.add("minecraft:potion_contents", contents);
        });
        data.add("components", components);
        ItemStack stack = ItemStack.CODEC.parse(
                registries.createSerializationContext(JsonOps.INSTANCE), data).getOrThrow();
        int number = out.size() + 1;
        markTree(stack, EditorI18n.tr("cadeditor.message.testkit.b3ece8b067", number), 0);
        roundTrip(stack, registries);
        // An empty component set means this specimen adds nothing to vanilla coverage.
        out.add(new Specimen(number, EditorI18n.tr("cadeditor.message.testkit.822864b0f6"), Set.of(), stack));
    }

    /**
     * Renames the stack, makes MARKER its final lore line, and repeats this for nested container
     * and bundle items. Depth starts at 0 and the call throws once depth reaches 17, so at most 16
     * levels of nesting below the top stack are accepted.
     */
    static void markTree(ItemStack stack, String name, int depth) {
        if (depth > 16) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.testkit.5e377c7f6c"));
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        ArrayList<Component> lore = new ArrayList<>(stack.getOrDefault(
                DataComponents.LORE, ItemLore.EMPTY).lines());
        // A regeneration must not append an ever longer this-tool-only description.
        lore.removeIf(line -> line.getString().equals(MARKER));
        // Removing then appending keeps exactly one marker at the end; for example, lore [a,
        // MARKER, b] becomes [a, b, MARKER].
        lore.add(Component.literal(MARKER));
        stack.set(DataComponents.LORE, new ItemLore(lore));
        ItemContainerContents container = stack.get(DataComponents.CONTAINER);
        if (container != null) {
            // The children are copies, so their changes reach the parent only when the list is
            // written back below.
            List<ItemStack> children = ContainerCopies.copies(container).toList();
            for (ItemStack child : children) {
                // Empty slots are skipped, and children already carrying the marker keep their
                // existing name and lore.
                if (!child.isEmpty() && !owned(child))
                    markTree(child, EditorI18n.tr("cadeditor.message.testkit.60c1dee576", name), depth + 1);
            }
            // The container is rebuilt from the same list, empty entries included, and replaces
            // the previous component value.
            stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(children));
        }
        BundleContents bundle = stack.get(DataComponents.BUNDLE_CONTENTS);
        if (bundle != null) {
            List<ItemStack> children = ContainerCopies.copies(bundle).toList();
            // Bundle children are not filtered for emptiness, only for the marker.
            children.forEach(child -> {
                if (!owned(child)) markTree(child, EditorI18n.tr("cadeditor.message.testkit.60c1dee576", name), depth + 1);
            });
            // The bundle is rebuilt as templates from the possibly re-marked children, in their
            // original order.
            stack.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(
                    children.stream().map(ItemStackTemplate::fromNonEmptyStack).toList()));
        }
    }

    static boolean owned(ItemStack stack) {
        // Only the plain text of each lore line is compared, so styling on the marker line does
        // not matter; empty stacks are never owned.
        return !stack.isEmpty() && stack.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines().stream()
                .anyMatch(line -> line.getString().equals(MARKER));
    }

    static void roundTrip(ItemStack stack, HolderLookup.Provider registries) {
        // Validates, encodes to NBT, decodes, validates again, and re-encodes; the two NBT trees
        // must be equal, which rejects any value whose encoding changes after a decode. The stack
        // itself is never modified.
        ItemStack.validateStrict(stack).getOrThrow();
        RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        Tag encoded = ItemStack.CODEC.encodeStart(ops, stack).getOrThrow();
        ItemStack decoded = ItemStack.CODEC.parse(ops, encoded).getOrThrow();
        ItemStack.validateStrict(decoded).getOrThrow();
        if (!encoded.equals(ItemStack.CODEC.encodeStart(ops, decoded).getOrThrow()))
            throw new IllegalStateException(EditorI18n.tr("cadeditor.message.testkit.26d3369a82"));
    }

    /**
     * Each fixture gives its specimen number n, a title, a base item id, the component paths it
     * claims to cover in keys, and the component values under unqualified paths; entries must keep
     * the fields create reads, or that fixture is reported as a failure.
     */
    private static final String EMBEDDED = """
[
  {"n":1,"title":"钻石剑耐久","base":"minecraft:diamond_sword","keys":["max_damage","damage","unbreakable","repair_cost"],"values":{"max_damage":384,"damage":17,"unbreakable":{},"repair_cost":3,"max_stack_size":1}},
  {"n":2,"title":"斧头工具属性","base":"minecraft:diamond_axe","keys":["tool","weapon","attribute_modifiers","enchantable"],"values":{"tool":{"rules":[{"blocks":"#minecraft:incorrect_for_copper_tool","correct_for_drops":false},{"blocks":"#minecraft:mineable/axe","correct_for_drops":true,"speed":5}]},"weapon":{"disable_blocking_for_seconds":4,"item_damage_per_attack":3},"attribute_modifiers":[{"type":"minecraft:attack_damage","id":"minecraft:verified","amount":2,"operation":"add_value","slot":"mainhand"}],"enchantable":{"value":1}}},
  {"n":3,"title":"攻击范围动作","base":"minecraft:iron_sword","keys":["attack_range","minimum_attack_charge","swing_animation","damage_type"],"values":{"attack_range":{"hitbox_margin":0.125,"max_creative_reach":6.5,"max_reach":4.5,"min_creative_reach":2,"min_reach":2,"mob_factor":0.5},"minimum_attack_charge":0.4,"swing_animation":{"duration":10},"damage_type":"minecraft:spear"}},
  {"n":4,"title":"格挡与动能","base":"minecraft:iron_sword","keys":["blocks_attacks","kinetic_weapon","piercing_weapon"],"values":{"blocks_attacks":{"block_delay_seconds":0.25,"block_sound":"minecraft:item.shield.block","bypassed_by":"#minecraft:bypasses_shield","disabled_sound":"minecraft:item.shield.break","item_damage":{"base":1,"factor":1,"threshold":3}},"kinetic_weapon":{"damage_conditions":{"max_duration_ticks":250,"min_relative_speed":4.6},"damage_multiplier":0.82,"delay_ticks":13,"dismount_conditions":{"max_duration_ticks":80,"min_speed":12},"forward_movement":0.38,"hit_sound":"minecraft:item.spear.hit","knockback_conditions":{"max_duration_ticks":165,"min_speed":5.1},"sound":"minecraft:item.spear.use"},"piercing_weapon":{"hit_sound":"minecraft:item.spear.hit","sound":"minecraft:item.spear.attack"}}},
  {"n":5,"title":"染色纹饰装备","base":"minecraft:leather_chestplate","keys":["dyed_color","trim","equippable","glider"],"values":{"dyed_color":3394815,"trim":{"material":"minecraft:quartz","pattern":"minecraft:sentry"},"equippable":{"slot":"chest","equip_sound":"minecraft:item.armor.equip_diamond","asset_id":"minecraft:diamond","allowed_entities":["minecraft:player"]},"glider":{}}},
  {"n":6,"title":"附魔书","base":"minecraft:enchanted_book","keys":["enchantments","stored_enchantments","enchantment_glint_override","repairable"],"values":{"enchantments":{"minecraft:sharpness":5},"stored_enchantments":{"minecraft:sharpness":5},"enchantment_glint_override":false,"repairable":{"items":"#minecraft:repairs_chain_armor"}}},
  {"n":7,"title":"名称说明稀有度","base":"minecraft:paper","keys":["custom_name","item_name","lore","rarity"],"values":{"custom_name":{"text":"核准示例"},"item_name":{"translate":"item.minecraft.acacia_boat"},"lore":[{"text":"第一行测试说明"},{"text":"第二行测试说明","color":"gold"}],"rarity":"epic"}},
  {"n":8,"title":"模型与提示","base":"minecraft:paper","keys":["custom_model_data","item_model","tooltip_display","tooltip_style"],"values":{"custom_model_data":{"floats":[1.25],"flags":[true],"strings":["sample"],"colors":[3394815]},"item_model":"minecraft:acacia_boat","tooltip_display":{"hidden_components":["minecraft:enchantments"]},"tooltip_style":"minecraft:stone"}},
  {"n":9,"title":"堆叠与耐性","base":"minecraft:paper","keys":["max_stack_size","break_sound","damage_resistant"],"values":{"max_stack_size":16,"break_sound":"minecraft:entity.experience_orb.pickup","damage_resistant":{"types":"#minecraft:is_fire"}}},
  {"n":10,"title":"食用及剩余","base":"minecraft:golden_apple","keys":["food","consumable","use_effects","use_remainder"],"values":{"food":{"nutrition":6,"saturation":0.8},"consumable":{"consume_seconds":0.8,"animation":"eat","sound":"minecraft:entity.generic.eat"},"use_effects":{"can_sprint":true,"interact_vibrations":false,"speed_multiplier":0.5},"use_remainder":{"id":"minecraft:bowl"}}},
  {"n":11,"title":"死亡保护","base":"minecraft:totem_of_undying","keys":["death_protection"],"values":{"death_protection":{"death_effects":[{"type":"minecraft:apply_effects","effects":[{"id":"minecraft:regeneration","duration":1200,"amplifier":1}]}]}}},
  {"n":12,"title":"炖菜效果","base":"minecraft:suspicious_stew","keys":["suspicious_stew_effects"],"values":{"suspicious_stew_effects":[{"id":"minecraft:night_vision","duration":240}]}},
  {"n":13,"title":"药水","base":"minecraft:potion","keys":["potion_contents","potion_duration_scale","use_cooldown"],"values":{"potion_contents":{"potion":"minecraft:swiftness","custom_color":3394815,"custom_effects":[{"id":"minecraft:glowing","duration":600,"amplifier":0}]},"potion_duration_scale":0.25,"use_cooldown":{"seconds":1}}},
  {"n":14,"title":"不祥之瓶","base":"minecraft:ominous_bottle","keys":["ominous_bottle_amplifier"],"values":{"ominous_bottle_amplifier":3}},
  {"n":15,"title":"弩与投射物","base":"minecraft:crossbow","keys":["charged_projectiles","intangible_projectile"],"values":{"charged_projectiles":[{"id":"minecraft:arrow","count":1}],"intangible_projectile":{}}},
  {"n":16,"title":"潜影盒内容","base":"minecraft:shulker_box","keys":["container"],"values":{"container":[{"slot":0,"item":{"id":"minecraft:diamond","count":1}}]}},
  {"n":17,"title":"收纳袋内容","base":"minecraft:bundle","keys":["bundle_contents"],"values":{"bundle_contents":[{"id":"minecraft:emerald","count":8}]}},
  {"n":18,"title":"箱子数据与锁","base":"minecraft:chest","keys":["block_entity_data","lock","container_loot"],"values":{"block_entity_data":{"id":"minecraft:chest","CustomName":"测试箱"},"lock":{"items":"minecraft:tripwire_hook"},"container_loot":{"loot_table":"minecraft:chests/simple_dungeon","seed":42}}},
  {"n":19,"title":"蜂巢状态","base":"minecraft:beehive","keys":["bees","block_state"],"values":{"bees":[{"entity_data":{"id":"minecraft:bee"},"ticks_in_hive":40,"min_ticks_in_hive":2400}],"block_state":{"honey_level":"3"}}},
  {"n":20,"title":"桶内数据","base":"minecraft:tropical_fish_bucket","keys":["bucket_entity_data"],"values":{"bucket_entity_data":{"Health":6.0,"Age":-24000}}},
  {"n":21,"title":"实体物品数据","base":"minecraft:armor_stand","keys":["entity_data"],"values":{"entity_data":{"id":"minecraft:allay"}}},
  {"n":22,"title":"冒险放置破坏","base":"minecraft:stone","keys":["can_break","can_place_on"],"values":{"can_break":{"blocks":"minecraft:stone"},"can_place_on":{"blocks":"minecraft:dirt"}}},
  {"n":23,"title":"调试棒及自定义数据","base":"minecraft:debug_stick","keys":["debug_stick_state","custom_data"],"values":{"debug_stick_state":{"minecraft:oak_log":"axis"},"custom_data":{"note":"原版自定义数据样例","level":2}}},
  {"n":24,"title":"头颅与音符盒音效","base":"minecraft:player_head","keys":["profile","note_block_sound"],"values":{"profile":{"id":[1,2,3,4]},"note_block_sound":"minecraft:block.note_block.bell"}},
  {"n":25,"title":"陶罐装饰","base":"minecraft:decorated_pot","keys":["pot_decorations"],"values":{"pot_decorations":["minecraft:angler_pottery_sherd","minecraft:archer_pottery_sherd","minecraft:brick","minecraft:prize_pottery_sherd"]}},
  {"n":26,"title":"盾牌旗帜","base":"minecraft:shield","keys":["banner_patterns","base_color","provides_banner_patterns"],"values":{"banner_patterns":[{"pattern":"minecraft:stripe_bottom","color":"blue"}],"base_color":"red","provides_banner_patterns":"#minecraft:pattern_item/bordure_indented"}},
  {"n":27,"title":"纹饰材料","base":"minecraft:amethyst_shard","keys":["provides_trim_material"],"values":{"provides_trim_material":"minecraft:quartz"}},
  {"n":28,"title":"磁石指南针","base":"minecraft:compass","keys":["lodestone_tracker"],"values":{"lodestone_tracker":{"target":{"dimension":"minecraft:overworld","pos":[0,64,0]},"tracked":false}}},
  {"n":29,"title":"地图数据","base":"minecraft:filled_map","keys":["map_id","map_color","map_decorations"],"values":{"map_id":42,"map_color":16763904,"map_decorations":{"sample":{"type":"minecraft:red_marker","x":12.0,"z":24.0,"rotation":90.0}}}},
  {"n":30,"title":"配方书","base":"minecraft:knowledge_book","keys":["recipes"],"values":{"recipes":["minecraft:crafting_table"]}},
  {"n":31,"title":"书与笔","base":"minecraft:writable_book","keys":["writable_book_content"],"values":{"writable_book_content":{"pages":["测试第一页",{"raw":"测试第二页：原文","filtered":"测试第二页：过滤文本"}]}}},
  {"n":32,"title":"成书","base":"minecraft:written_book","keys":["written_book_content"],"values":{"written_book_content":{"title":"测试成书","author":"物品工坊","pages":[{"text":"第一章：","color":"#e27845","bold":true,"extra":[{"text":"组件往返","color":"aqua","italic":true}]},{"raw":{"text":"第二章：保存后重开","color":"gold"},"filtered":{"text":"第二章：过滤文本","underlined":true}}],"generation":1,"resolved":true}}},
  {"n":33,"title":"烟花火箭","base":"minecraft:firework_rocket","keys":["fireworks"],"values":{"fireworks":{"flight_duration":2,"explosions":[{"shape":"star","colors":[16711680,255],"has_trail":true}]}}},
  {"n":34,"title":"烟火之星","base":"minecraft:firework_star","keys":["firework_explosion"],"values":{"firework_explosion":{"shape":"star","colors":[16711680,255],"fade_colors":[16777215],"has_trail":true,"has_twinkle":true}}},
  {"n":35,"title":"山羊角","base":"minecraft:goat_horn","keys":["instrument"],"values":{"instrument":"minecraft:sing_goat_horn"}},
  {"n":36,"title":"唱片","base":"minecraft:music_disc_13","keys":["jukebox_playable"],"values":{"jukebox_playable":"minecraft:cat"}},
  {"n":37,"title":"染料","base":"minecraft:white_dye","keys":["dye"],"values":{"dye":"red"}},
  {"n":38,"title":"狼变种","base":"minecraft:paper","keys":["wolf/variant","wolf/sound_variant","wolf/collar"],"values":{"wolf/variant":"minecraft:ashen","wolf/sound_variant":"minecraft:angry","wolf/collar":"red"}},
  {"n":39,"title":"猫变种","base":"minecraft:paper","keys":["cat/variant","cat/sound_variant","cat/collar"],"values":{"cat/variant":"minecraft:all_black","cat/sound_variant":"minecraft:classic","cat/collar":"blue"}},
  {"n":40,"title":"猪牛变种","base":"minecraft:paper","keys":["pig/variant","pig/sound_variant","cow/variant","cow/sound_variant"],"values":{"pig/variant":"minecraft:cold","pig/sound_variant":"minecraft:big","cow/variant":"minecraft:cold","cow/sound_variant":"minecraft:classic"}},
  {"n":41,"title":"鸡蛙蝾螈","base":"minecraft:paper","keys":["chicken/variant","chicken/sound_variant","frog/variant","axolotl/variant"],"values":{"chicken/variant":"minecraft:cold","chicken/sound_variant":"minecraft:classic","frog/variant":"minecraft:cold","axolotl/variant":"gold"}},
  {"n":42,"title":"马驼蘑菇狐","base":"minecraft:paper","keys":["horse/variant","llama/variant","mooshroom/variant","fox/variant"],"values":{"horse/variant":"black","llama/variant":"brown","mooshroom/variant":"brown","fox/variant":"snow"}},
  {"n":43,"title":"兔鹦鹉画村民","base":"minecraft:paper","keys":["rabbit/variant","parrot/variant","painting/variant","villager/variant"],"values":{"rabbit/variant":"gold","parrot/variant":"blue","painting/variant":"minecraft:alban","villager/variant":"minecraft:desert"}},
  {"n":44,"title":"热带鱼与鲑鱼","base":"minecraft:paper","keys":["tropical_fish/base_color","tropical_fish/pattern","tropical_fish/pattern_color","salmon/size"],"values":{"tropical_fish/base_color":"orange","tropical_fish/pattern":"clayfish","tropical_fish/pattern_color":"blue","salmon/size":"large"}},
  {"n":45,"title":"羊潜影鹦鹉螺","base":"minecraft:paper","keys":["sheep/color","shulker/color","zombie_nautilus/variant"],"values":{"sheep/color":"lime","shulker/color":"purple","zombie_nautilus/variant":"minecraft:temperate"}}
]
""";
}
