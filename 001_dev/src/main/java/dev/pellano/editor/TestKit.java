/*
 * Builds a fixed catalogue of test item stacks, one per fixture, that together must exercise every
 * data component id in a hard-coded expected list, plus an optional extra stack drawn from
 * non-vanilla registry entries. Each fixture's JSON is decoded into an ItemStack with
 * registry-aware codecs. Each component the fixture lists is then checked to be present and to
 * differ from the item's default, before markTree names and tags the stack and roundTrip verifies
 * it. markTree writes the MARKER lore line that owned later uses to recognise these stacks,
 * including items nested in containers and bundles. create collects every fixture failure before
 * reporting, and only then checks coverage and appends the modded specimen.
 */
package dev.pellano.editor;

import static dev.pellano.editor.EditorI18n.tr;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;

/**
 * Static-only holder: all working state lives in local variables of each call, so separate calls
 * share no mutable data.
 */
public final class TestKit {
    /**
     * Exact lore text written by markTree and matched by owned. The comparison uses the whole line
     * string, so changing this text stops owned from recognising stacks marked with the old text.
     */
    static final String MARKER = "物品工坊测试道具 / 26.1.2 / v1";

    /**
     * One built test item. number is the fixture's n, or the next index for the modded specimen.
     * components is the immutable set of component ids the fixture proved, and is empty for the
     * modded specimen. stack is the named, marked and round-tripped ItemStack.
     */
    public record Specimen(int number, String title, Set<String> components, ItemStack stack) {}

    /**
     * No instances; every member is static.
     */
    private TestKit() {}

    /**
     * Returns the component ids, without namespace, that the fixtures in create must cover
     * together. create compares its covered set to this one with equals. An id listed here without
     * a fixture makes create throw, and so does a fixture key missing from this list.
     */
    public static Set<String> expectedComponents() {
        // A HashSet collapses any duplicate id in the list before the result is copied.
        Set<String> out = new HashSet<>();
        // The array literal is parsed again on every call, so callers get a freshly built set each
        // time; Set.copyOf makes it unmodifiable.
        for (var id : JsonParser.parseString("""
                ["custom_model_data", "custom_name", "dyed_color", "enchantment_glint_override", "item_model", "item_name", "lore", "rarity", "tooltip_display", "tooltip_style", "break_sound", "damage", "damage_resistant", "max_damage", "max_stack_size", "repair_cost", "repairable", "unbreakable", "attack_range", "attribute_modifiers", "blocks_attacks", "damage_type", "kinetic_weapon", "minimum_attack_charge", "piercing_weapon", "swing_animation", "tool", "weapon", "enchantable", "enchantments", "stored_enchantments", "consumable", "death_protection", "food", "intangible_projectile", "ominous_bottle_amplifier", "suspicious_stew_effects", "use_cooldown", "use_effects", "use_remainder", "banner_patterns", "base_color", "equippable", "glider", "provides_banner_patterns", "provides_trim_material", "trim", "bees", "block_entity_data", "block_state", "bucket_entity_data", "bundle_contents", "can_break", "can_place_on", "charged_projectiles", "container", "container_loot", "custom_data", "debug_stick_state", "entity_data", "lock", "pot_decorations", "profile", "lodestone_tracker", "map_color", "map_decorations", "map_id", "recipes", "writable_book_content", "written_book_content", "dye", "firework_explosion", "fireworks", "instrument", "jukebox_playable", "note_block_sound", "potion_contents", "potion_duration_scale", "axolotl/variant", "cat/collar", "cat/sound_variant", "cat/variant", "chicken/sound_variant", "chicken/variant", "cow/sound_variant", "cow/variant", "fox/variant", "frog/variant", "horse/variant", "llama/variant", "mooshroom/variant", "painting/variant", "parrot/variant", "pig/sound_variant", "pig/variant", "rabbit/variant", "salmon/size", "sheep/color", "shulker/color", "tropical_fish/base_color", "tropical_fish/pattern", "tropical_fish/pattern_color", "villager/variant", "wolf/collar", "wolf/sound_variant", "wolf/variant", "zombie_nautilus/variant"]
                """).getAsJsonArray()) {
            // Each element must be a JSON string; getAsString throws on anything else.
            out.add(id.getAsString());
        }
        // Unmodifiable, so callers cannot change the expected coverage.
        return Set.copyOf(out);
    }

    /**
     * Returns the fixture specimens in array order, followed by the optional modded specimen, as
     * an unmodifiable list. registries resolves registry references such as enchantments, trim
     * materials and tags while decoding and encoding. Throws IllegalArgumentException listing
     * every failing fixture. Throws IllegalStateException when the coverage differs from
     * expectedComponents. Throws IllegalArgumentException wrapping any error from addModded.
     */
    public static List<Specimen> create(HolderLookup.Provider registries, boolean includeModded) {
        // Holds only fixtures that passed every check, in the order they appear in the array.
        ArrayList<Specimen> out = new ArrayList<>();
        // Gathers keys only from fixtures that fully succeeded, so a failed fixture adds nothing
        // to coverage.
        var covered = new HashSet<String>();
        // One message per failing fixture. Every fixture is therefore tried before anything is
        // thrown.
        var failures = new ArrayList<String>();
        // Each fixture object has n, title, base (an item id), keys (the component ids it must
        // prove) and values (the components placed on the stack). values may hold entries outside
        // keys, as fixture 1 does with max_stack_size. Those entries are applied to the stack but
        // are neither checked nor counted toward coverage.
        for (var value : JsonParser.parseString("""
                [
                  {
                    "n": 1,
                    "title": "钻石剑耐久",
                    "base": "minecraft:diamond_sword",
                    "keys": [
                      "max_damage",
                      "damage",
                      "unbreakable",
                      "repair_cost"
                    ],
                    "values": {
                      "max_damage": 384,
                      "damage": 17,
                      "unbreakable": {},
                      "repair_cost": 3,
                      "max_stack_size": 1
                    }
                  },
                  {
                    "n": 2,
                    "title": "斧头工具属性",
                    "base": "minecraft:diamond_axe",
                    "keys": [
                      "tool",
                      "weapon",
                      "attribute_modifiers",
                      "enchantable"
                    ],
                    "values": {
                      "tool": {
                        "rules": [
                          {
                            "blocks": "#minecraft:incorrect_for_copper_tool",
                            "correct_for_drops": false
                          },
                          {
                            "blocks": "#minecraft:mineable/axe",
                            "correct_for_drops": true,
                            "speed": 5
                          }
                        ]
                      },
                      "weapon": {
                        "disable_blocking_for_seconds": 4,
                        "item_damage_per_attack": 3
                      },
                      "attribute_modifiers": [
                        {
                          "type": "minecraft:attack_damage",
                          "id": "minecraft:verified",
                          "amount": 2,
                          "operation": "add_value",
                          "slot": "mainhand"
                        }
                      ],
                      "enchantable": {
                        "value": 1
                      }
                    }
                  },
                  {
                    "n": 3,
                    "title": "攻击范围动作",
                    "base": "minecraft:iron_sword",
                    "keys": [
                      "attack_range",
                      "minimum_attack_charge",
                      "swing_animation",
                      "damage_type"
                    ],
                    "values": {
                      "attack_range": {
                        "hitbox_margin": 0.125,
                        "max_creative_reach": 6.5,
                        "max_reach": 4.5,
                        "min_creative_reach": 2,
                        "min_reach": 2,
                        "mob_factor": 0.5
                      },
                      "minimum_attack_charge": 0.4,
                      "swing_animation": {
                        "duration": 10
                      },
                      "damage_type": "minecraft:spear"
                    }
                  },
                  {
                    "n": 4,
                    "title": "格挡与动能",
                    "base": "minecraft:iron_sword",
                    "keys": [
                      "blocks_attacks",
                      "kinetic_weapon",
                      "piercing_weapon"
                    ],
                    "values": {
                      "blocks_attacks": {
                        "block_delay_seconds": 0.25,
                        "block_sound": "minecraft:item.shield.block",
                        "bypassed_by": "#minecraft:bypasses_shield",
                        "disabled_sound": "minecraft:item.shield.break",
                        "item_damage": {
                          "base": 1,
                          "factor": 1,
                          "threshold": 3
                        }
                      },
                      "kinetic_weapon": {
                        "damage_conditions": {
                          "max_duration_ticks": 250,
                          "min_relative_speed": 4.6
                        },
                        "damage_multiplier": 0.82,
                        "delay_ticks": 13,
                        "dismount_conditions": {
                          "max_duration_ticks": 80,
                          "min_speed": 12
                        },
                        "forward_movement": 0.38,
                        "hit_sound": "minecraft:item.spear.hit",
                        "knockback_conditions": {
                          "max_duration_ticks": 165,
                          "min_speed": 5.1
                        },
                        "sound": "minecraft:item.spear.use"
                      },
                      "piercing_weapon": {
                        "hit_sound": "minecraft:item.spear.hit",
                        "sound": "minecraft:item.spear.attack"
                      }
                    }
                  },
                  {
                    "n": 5,
                    "title": "染色纹饰装备",
                    "base": "minecraft:leather_chestplate",
                    "keys": [
                      "dyed_color",
                      "trim",
                      "equippable",
                      "glider"
                    ],
                    "values": {
                      "dyed_color": 3394815,
                      "trim": {
                        "material": "minecraft:quartz",
                        "pattern": "minecraft:sentry"
                      },
                      "equippable": {
                        "slot": "chest",
                        "equip_sound": "minecraft:item.armor.equip_diamond",
                        "asset_id": "minecraft:diamond",
                        "allowed_entities": [
                          "minecraft:player"
                        ]
                      },
                      "glider": {}
                    }
                  },
                  {
                    "n": 6,
                    "title": "附魔书",
                    "base": "minecraft:enchanted_book",
                    "keys": [
                      "enchantments",
                      "stored_enchantments",
                      "enchantment_glint_override",
                      "repairable"
                    ],
                    "values": {
                      "enchantments": {
                        "minecraft:sharpness": 5
                      },
                      "stored_enchantments": {
                        "minecraft:sharpness": 5
                      },
                      "enchantment_glint_override": false,
                      "repairable": {
                        "items": "#minecraft:repairs_chain_armor"
                      }
                    }
                  },
                  {
                    "n": 7,
                    "title": "名称说明稀有度",
                    "base": "minecraft:paper",
                    "keys": [
                      "custom_name",
                      "item_name",
                      "lore",
                      "rarity"
                    ],
                    "values": {
                      "custom_name": {
                        "text": "核准示例"
                      },
                      "item_name": {
                        "translate": "item.minecraft.acacia_boat"
                      },
                      "lore": [
                        {
                          "text": "第一行测试说明"
                        },
                        {
                          "text": "第二行测试说明",
                          "color": "gold"
                        }
                      ],
                      "rarity": "epic"
                    }
                  },
                  {
                    "n": 8,
                    "title": "模型与提示",
                    "base": "minecraft:paper",
                    "keys": [
                      "custom_model_data",
                      "item_model",
                      "tooltip_display",
                      "tooltip_style"
                    ],
                    "values": {
                      "custom_model_data": {
                        "floats": [
                          1.25
                        ],
                        "flags": [
                          true
                        ],
                        "strings": [
                          "sample"
                        ],
                        "colors": [
                          3394815
                        ]
                      },
                      "item_model": "minecraft:acacia_boat",
                      "tooltip_display": {
                        "hidden_components": [
                          "minecraft:enchantments"
                        ]
                      },
                      "tooltip_style": "minecraft:stone"
                    }
                  },
                  {
                    "n": 9,
                    "title": "堆叠与耐性",
                    "base": "minecraft:paper",
                    "keys": [
                      "max_stack_size",
                      "break_sound",
                      "damage_resistant"
                    ],
                    "values": {
                      "max_stack_size": 16,
                      "break_sound": "minecraft:entity.experience_orb.pickup",
                      "damage_resistant": {
                        "types": "#minecraft:is_fire"
                      }
                    }
                  },
                  {
                    "n": 10,
                    "title": "食用及剩余",
                    "base": "minecraft:golden_apple",
                    "keys": [
                      "food",
                      "consumable",
                      "use_effects",
                      "use_remainder"
                    ],
                    "values": {
                      "food": {
                        "nutrition": 6,
                        "saturation": 0.8
                      },
                      "consumable": {
                        "consume_seconds": 0.8,
                        "animation": "eat",
                        "sound": "minecraft:entity.generic.eat"
                      },
                      "use_effects": {
                        "can_sprint": true,
                        "interact_vibrations": false,
                        "speed_multiplier": 0.5
                      },
                      "use_remainder": {
                        "id": "minecraft:bowl"
                      }
                    }
                  },
                  {
                    "n": 11,
                    "title": "死亡保护",
                    "base": "minecraft:totem_of_undying",
                    "keys": [
                      "death_protection"
                    ],
                    "values": {
                      "death_protection": {
                        "death_effects": [
                          {
                            "type": "minecraft:apply_effects",
                            "effects": [
                              {
                                "id": "minecraft:regeneration",
                                "duration": 1200,
                                "amplifier": 1
                              }
                            ]
                          }
                        ]
                      }
                    }
                  },
                  {
                    "n": 12,
                    "title": "炖菜效果",
                    "base": "minecraft:suspicious_stew",
                    "keys": [
                      "suspicious_stew_effects"
                    ],
                    "values": {
                      "suspicious_stew_effects": [
                        {
                          "id": "minecraft:night_vision",
                          "duration": 240
                        }
                      ]
                    }
                  },
                  {
                    "n": 13,
                    "title": "药水",
                    "base": "minecraft:potion",
                    "keys": [
                      "potion_contents",
                      "potion_duration_scale",
                      "use_cooldown"
                    ],
                    "values": {
                      "potion_contents": {
                        "potion": "minecraft:swiftness",
                        "custom_color": 3394815,
                        "custom_effects": [
                          {
                            "id": "minecraft:glowing",
                            "duration": 600,
                            "amplifier": 0
                          }
                        ]
                      },
                      "potion_duration_scale": 0.25,
                      "use_cooldown": {
                        "seconds": 1
                      }
                    }
                  },
                  {
                    "n": 14,
                    "title": "不祥之瓶",
                    "base": "minecraft:ominous_bottle",
                    "keys": [
                      "ominous_bottle_amplifier"
                    ],
                    "values": {
                      "ominous_bottle_amplifier": 3
                    }
                  },
                  {
                    "n": 15,
                    "title": "弩与投射物",
                    "base": "minecraft:crossbow",
                    "keys": [
                      "charged_projectiles",
                      "intangible_projectile"
                    ],
                    "values": {
                      "charged_projectiles": [
                        {
                          "id": "minecraft:arrow",
                          "count": 1
                        }
                      ],
                      "intangible_projectile": {}
                    }
                  },
                  {
                    "n": 16,
                    "title": "潜影盒内容",
                    "base": "minecraft:shulker_box",
                    "keys": [
                      "container"
                    ],
                    "values": {
                      "container": [
                        {
                          "slot": 0,
                          "item": {
                            "id": "minecraft:diamond",
                            "count": 1
                          }
                        }
                      ]
                    }
                  },
                  {
                    "n": 17,
                    "title": "收纳袋内容",
                    "base": "minecraft:bundle",
                    "keys": [
                      "bundle_contents"
                    ],
                    "values": {
                      "bundle_contents": [
                        {
                          "id": "minecraft:emerald",
                          "count": 8
                        }
                      ]
                    }
                  },
                  {
                    "n": 18,
                    "title": "箱子数据与锁",
                    "base": "minecraft:chest",
                    "keys": [
                      "block_entity_data",
                      "lock",
                      "container_loot"
                    ],
                    "values": {
                      "block_entity_data": {
                        "id": "minecraft:chest",
                        "CustomName": "测试箱"
                      },
                      "lock": {
                        "items": "minecraft:tripwire_hook"
                      },
                      "container_loot": {
                        "loot_table": "minecraft:chests/simple_dungeon",
                        "seed": 42
                      }
                    }
                  },
                  {
                    "n": 19,
                    "title": "蜂巢状态",
                    "base": "minecraft:beehive",
                    "keys": [
                      "bees",
                      "block_state"
                    ],
                    "values": {
                      "bees": [
                        {
                          "entity_data": {
                            "id": "minecraft:bee"
                          },
                          "ticks_in_hive": 40,
                          "min_ticks_in_hive": 2400
                        }
                      ],
                      "block_state": {
                        "honey_level": "3"
                      }
                    }
                  },
                  {
                    "n": 20,
                    "title": "桶内数据",
                    "base": "minecraft:tropical_fish_bucket",
                    "keys": [
                      "bucket_entity_data"
                    ],
                    "values": {
                      "bucket_entity_data": {
                        "Health": 6.0,
                        "Age": -24000
                      }
                    }
                  },
                  {
                    "n": 21,
                    "title": "实体物品数据",
                    "base": "minecraft:armor_stand",
                    "keys": [
                      "entity_data"
                    ],
                    "values": {
                      "entity_data": {
                        "id": "minecraft:allay"
                      }
                    }
                  },
                  {
                    "n": 22,
                    "title": "冒险放置破坏",
                    "base": "minecraft:stone",
                    "keys": [
                      "can_break",
                      "can_place_on"
                    ],
                    "values": {
                      "can_break": {
                        "blocks": "minecraft:stone"
                      },
                      "can_place_on": {
                        "blocks": "minecraft:dirt"
                      }
                    }
                  },
                  {
                    "n": 23,
                    "title": "调试棒及自定义数据",
                    "base": "minecraft:debug_stick",
                    "keys": [
                      "debug_stick_state",
                      "custom_data"
                    ],
                    "values": {
                      "debug_stick_state": {
                        "minecraft:oak_log": "axis"
                      },
                      "custom_data": {
                        "note": "原版自定义数据样例",
                        "level": 2
                      }
                    }
                  },
                  {
                    "n": 24,
                    "title": "头颅与音符盒音效",
                    "base": "minecraft:player_head",
                    "keys": [
                      "profile",
                      "note_block_sound"
                    ],
                    "values": {
                      "profile": {
                        "id": [
                          1,
                          2,
                          3,
                          4
                        ]
                      },
                      "note_block_sound": "minecraft:block.note_block.bell"
                    }
                  },
                  {
                    "n": 25,
                    "title": "陶罐装饰",
                    "base": "minecraft:decorated_pot",
                    "keys": [
                      "pot_decorations"
                    ],
                    "values": {
                      "pot_decorations": [
                        "minecraft:angler_pottery_sherd",
                        "minecraft:archer_pottery_sherd",
                        "minecraft:brick",
                        "minecraft:prize_pottery_sherd"
                      ]
                    }
                  },
                  {
                    "n": 26,
                    "title": "盾牌旗帜",
                    "base": "minecraft:shield",
                    "keys": [
                      "banner_patterns",
                      "base_color",
                      "provides_banner_patterns"
                    ],
                    "values": {
                      "banner_patterns": [
                        {
                          "pattern": "minecraft:stripe_bottom",
                          "color": "blue"
                        }
                      ],
                      "base_color": "red",
                      "provides_banner_patterns": "#minecraft:pattern_item/bordure_indented"
                    }
                  },
                  {
                    "n": 27,
                    "title": "纹饰材料",
                    "base": "minecraft:amethyst_shard",
                    "keys": [
                      "provides_trim_material"
                    ],
                    "values": {
                      "provides_trim_material": "minecraft:quartz"
                    }
                  },
                  {
                    "n": 28,
                    "title": "磁石指南针",
                    "base": "minecraft:compass",
                    "keys": [
                      "lodestone_tracker"
                    ],
                    "values": {
                      "lodestone_tracker": {
                        "target": {
                          "dimension": "minecraft:overworld",
                          "pos": [
                            0,
                            64,
                            0
                          ]
                        },
                        "tracked": false
                      }
                    }
                  },
                  {
                    "n": 29,
                    "title": "地图数据",
                    "base": "minecraft:filled_map",
                    "keys": [
                      "map_id",
                      "map_color",
                      "map_decorations"
                    ],
                    "values": {
                      "map_id": 42,
                      "map_color": 16763904,
                      "map_decorations": {
                        "sample": {
                          "type": "minecraft:red_marker",
                          "x": 12.0,
                          "z": 24.0,
                          "rotation": 90.0
                        }
                      }
                    }
                  },
                  {
                    "n": 30,
                    "title": "配方书",
                    "base": "minecraft:knowledge_book",
                    "keys": [
                      "recipes"
                    ],
                    "values": {
                      "recipes": [
                        "minecraft:crafting_table"
                      ]
                    }
                  },
                  {
                    "n": 31,
                    "title": "书与笔",
                    "base": "minecraft:writable_book",
                    "keys": [
                      "writable_book_content"
                    ],
                    "values": {
                      "writable_book_content": {
                        "pages": [
                          "测试第一页",
                          {
                            "raw": "测试第二页：原文",
                            "filtered": "测试第二页：过滤文本"
                          }
                        ]
                      }
                    }
                  },
                  {
                    "n": 32,
                    "title": "成书",
                    "base": "minecraft:written_book",
                    "keys": [
                      "written_book_content"
                    ],
                    "values": {
                      "written_book_content": {
                        "title": "测试成书",
                        "author": "物品工坊",
                        "pages": [
                          {
                            "text": "第一章：",
                            "color": "#e27845",
                            "bold": true,
                            "extra": [{"text": "组件往返", "color": "aqua", "italic": true}]
                          },
                          {
                            "raw": {"text": "第二章：保存后重开", "color": "gold"},
                            "filtered": {"text": "第二章：过滤文本", "underlined": true}
                          }
                        ],
                        "generation": 1,
                        "resolved": true
                      }
                    }
                  },
                  {
                    "n": 33,
                    "title": "烟花火箭",
                    "base": "minecraft:firework_rocket",
                    "keys": [
                      "fireworks"
                    ],
                    "values": {
                      "fireworks": {
                        "flight_duration": 2,
                        "explosions": [
                          {
                            "shape": "star",
                            "colors": [
                              16711680,
                              255
                            ],
                            "has_trail": true
                          }
                        ]
                      }
                    }
                  },
                  {
                    "n": 34,
                    "title": "烟火之星",
                    "base": "minecraft:firework_star",
                    "keys": [
                      "firework_explosion"
                    ],
                    "values": {
                      "firework_explosion": {
                        "shape": "star",
                        "colors": [
                          16711680,
                          255
                        ],
                        "fade_colors": [
                          16777215
                        ],
                        "has_trail": true,
                        "has_twinkle": true
                      }
                    }
                  },
                  {
                    "n": 35,
                    "title": "山羊角",
                    "base": "minecraft:goat_horn",
                    "keys": [
                      "instrument"
                    ],
                    "values": {
                      "instrument": "minecraft:sing_goat_horn"
                    }
                  },
                  {
                    "n": 36,
                    "title": "唱片",
                    "base": "minecraft:music_disc_13",
                    "keys": [
                      "jukebox_playable"
                    ],
                    "values": {
                      "jukebox_playable": "minecraft:cat"
                    }
                  },
                  {
                    "n": 37,
                    "title": "染料",
                    "base": "minecraft:white_dye",
                    "keys": [
                      "dye"
                    ],
                    "values": {
                      "dye": "red"
                    }
                  },
                  {
                    "n": 38,
                    "title": "狼变种",
                    "base": "minecraft:paper",
                    "keys": [
                      "wolf/variant",
                      "wolf/sound_variant",
                      "wolf/collar"
                    ],
                    "values": {
                      "wolf/variant": "minecraft:ashen",
                      "wolf/sound_variant": "minecraft:angry",
                      "wolf/collar": "red"
                    }
                  },
                  {
                    "n": 39,
                    "title": "猫变种",
                    "base": "minecraft:paper",
                    "keys": [
                      "cat/variant",
                      "cat/sound_variant",
                      "cat/collar"
                    ],
                    "values": {
                      "cat/variant": "minecraft:all_black",
                      "cat/sound_variant": "minecraft:classic",
                      "cat/collar": "blue"
                    }
                  },
                  {
                    "n": 40,
                    "title": "猪牛变种",
                    "base": "minecraft:paper",
                    "keys": [
                      "pig/variant",
                      "pig/sound_variant",
                      "cow/variant",
                      "cow/sound_variant"
                    ],
                    "values": {
                      "pig/variant": "minecraft:cold",
                      "pig/sound_variant": "minecraft:big",
                      "cow/variant": "minecraft:cold",
                      "cow/sound_variant": "minecraft:classic"
                    }
                  },
                  {
                    "n": 41,
                    "title": "鸡蛙蝾螈",
                    "base": "minecraft:paper",
                    "keys": [
                      "chicken/variant",
                      "chicken/sound_variant",
                      "frog/variant",
                      "axolotl/variant"
                    ],
                    "values": {
                      "chicken/variant": "minecraft:cold",
                      "chicken/sound_variant": "minecraft:classic",
                      "frog/variant": "minecraft:cold",
                      "axolotl/variant": "gold"
                    }
                  },
                  {
                    "n": 42,
                    "title": "马驼蘑菇狐",
                    "base": "minecraft:paper",
                    "keys": [
                      "horse/variant",
                      "llama/variant",
                      "mooshroom/variant",
                      "fox/variant"
                    ],
                    "values": {
                      "horse/variant": "black",
                      "llama/variant": "brown",
                      "mooshroom/variant": "brown",
                      "fox/variant": "snow"
                    }
                  },
                  {
                    "n": 43,
                    "title": "兔鹦鹉画村民",
                    "base": "minecraft:paper",
                    "keys": [
                      "rabbit/variant",
                      "parrot/variant",
                      "painting/variant",
                      "villager/variant"
                    ],
                    "values": {
                      "rabbit/variant": "gold",
                      "parrot/variant": "blue",
                      "painting/variant": "minecraft:alban",
                      "villager/variant": "minecraft:desert"
                    }
                  },
                  {
                    "n": 44,
                    "title": "热带鱼与鲑鱼",
                    "base": "minecraft:paper",
                    "keys": [
                      "tropical_fish/base_color",
                      "tropical_fish/pattern",
                      "tropical_fish/pattern_color",
                      "salmon/size"
                    ],
                    "values": {
                      "tropical_fish/base_color": "orange",
                      "tropical_fish/pattern": "clayfish",
                      "tropical_fish/pattern_color": "blue",
                      "salmon/size": "large"
                    }
                  },
                  {
                    "n": 45,
                    "title": "羊潜影鹦鹉螺",
                    "base": "minecraft:paper",
                    "keys": [
                      "sheep/color",
                      "shulker/color",
                      "zombie_nautilus/variant"
                    ],
                    "values": {
                      "sheep/color": "lime",
                      "shulker/color": "purple",
                      "zombie_nautilus/variant": "minecraft:temperate"
                    }
                  }
                ]
                """).getAsJsonArray()) {
            // The header fields are read outside the try below. A fixture with a missing or
            // malformed n, title or keys therefore throws straight out of create instead of being
            // collected in failures.
            var fixture = value.getAsJsonObject();
            // Used both in the specimen and in the failure and name messages, so numbers are
            // expected to be unique for readable reports.
            int number = fixture.get("n").getAsInt();
            // Passed to tr for the stack's custom name, together with the number.
            String title = fixture.get("title").getAsString();
            // A HashSet drops duplicate keys and has no defined order. The check loop below may
            // therefore report a different key first than the JSON lists when several keys are
            // bad.
            var keys = new HashSet<String>();
            // Each key must be a JSON string, or getAsString throws here, outside the try.
            fixture.getAsJsonArray("keys").forEach(key -> keys.add(key.getAsString()));
            try {
                // Assembles the ItemStack codec's JSON shape. For fixture 9 it becomes
                // {"id":"minecraft:paper","count":1,"components":{...}}. The component keys are
                // unprefixed and are read in the default namespace.
                var encoded = new JsonObject();
                // base must name a registered item, or the parse below fails and the fixture is
                // recorded as failed.
                encoded.addProperty("id", fixture.get("base").getAsString());
                // Count is always 1, so stack-size components such as max_stack_size 16 in fixture
                // 9 are not contradicted by the count.
                encoded.addProperty("count", 1);
                // The values object is attached as is, not copied, so it becomes part of this
                // wrapper object.
                encoded.add("components", fixture.getAsJsonObject("values"));
                // Registry-aware JsonOps lets tag and holder references in the values resolve
                // against registries. getOrThrow turns any decode error into a RuntimeException,
                // which the catch below records.
                var stack = ItemStack.CODEC.parse(registries.createSerializationContext(JsonOps.INSTANCE), encoded)
                        .getOrThrow();
                // A fresh stack of the same item carries only the item's default components. It is
                // the baseline that nonDefault compares against.
                var base = new ItemStack(stack.getItem());
                // Only the listed keys are checked; extra entries in values are ignored here.
                for (var key : keys) {
                    // Keys are resolved in the default namespace, so "wolf/variant" looks up
                    // minecraft:wolf/variant. An unknown id gives null.
                    var type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.withDefaultNamespace(key));
                    // A key fails when its component type is unregistered, or is transient and so
                    // not saved with the stack. It also fails when its value on the decoded stack
                    // is absent or encodes the same as the default. An example is a fixture that
                    // sets a component to exactly the value the base item already has. The first
                    // failing key ends the fixture through the catch.
                    if (type == null || type.isTransient() || !nonDefault(stack, base, type, registries)) {
                        throw new IllegalArgumentException(tr("cadeditor.message.testkit.affbff0490", key));
                    }
                }
                // Marking comes after the key check, so fixture 7's custom_name is proven before
                // markTree overwrites it. It also comes before roundTrip, so the name and marker
                // lore are part of what gets encoded and compared. For fixture 16 this also names
                // and marks the diamond in slot 0 of the shulker box.
                markTree(stack, tr("cadeditor.message.testkit.186a5be89d", number, title), 0);
                // A stack that fails validation, or does not survive an NBT encode and decode
                // unchanged, throws here and is recorded as a fixture failure.
                roundTrip(stack, registries);
                // The key set is copied into an immutable set so the specimen does not hold the
                // mutable HashSet.
                out.add(new Specimen(number, title, Set.copyOf(keys), stack));
                // Coverage counts a key only after the whole fixture succeeded.
                covered.addAll(keys);
            } catch (RuntimeException error) {
                // Any runtime failure is turned into one message carrying the fixture number, keys
                // and cause, and the loop moves on to the next fixture. The failure may come from
                // decoding, the key check, the markTree depth limit or roundTrip.
                failures.add(tr("cadeditor.message.testkit.e97cc13da4", number, keys, error.getMessage()));
            }
        }
        // Reported only after all fixtures have run. One failure goes on each line, so a single
        // run shows every broken fixture.
        if (!failures.isEmpty()) {
            throw new IllegalArgumentException(tr("cadeditor.message.testkit.3ca8a351f5", String.join("\n", failures)));
        }
        // This is equality, not containment. Coverage fails both when an expected id has no
        // successful fixture and when a fixture key is absent from expectedComponents. It is
        // reached only when every fixture succeeded.
        if (!covered.equals(expectedComponents())) throw new IllegalStateException(tr("cadeditor.message.testkit.251bde4be1"));
        // The modded specimen is added after the vanilla checks, so it never affects coverage.
        if (includeModded) {
            try {
                // Any exception from addModded is rethrown with the original as its cause, so the
                // underlying stack trace is kept.
                addModded(out, registries);
            } catch (RuntimeException error) {
                throw new IllegalArgumentException(tr("cadeditor.message.testkit.aef5f23c79", error.getMessage()), error);
            }
        }
        // Unmodifiable copy, so callers cannot add or remove specimens.
        return List.copyOf(out);
    }

    // True when the stack carries the component with an encoded value that differs from the item's default.
    private static <T> boolean nonDefault(ItemStack stack, ItemStack base, DataComponentType<T> type, HolderLookup.Provider registries) {
        // Null means the decoded stack has no value for this component.
        T sample = stack.get(type);
        T original = base.get(type);
        // Absent on the decoded stack means the fixture never set it, so nothing can be proved.
        if (sample == null) return false;
        // Present on the stack but absent from the default item counts as non-default without any
        // encoding.
        if (original == null) return true;
        // Values are compared through their NBT encodings rather than equals, so two instances
        // that encode identically count as the same. Registry ops let holder-valued components
        // encode.
        var ops = registries.createSerializationContext(NbtOps.INSTANCE);
        // An encoding error on either side throws, which fails the fixture in create.
        return !type.codec().encodeStart(ops, sample).getOrThrow().equals(type.codec().encodeStart(ops, original).getOrThrow());
    }

    /**
     * Builds at most one extra specimen from the first non-minecraft item, enchantment and mob
     * effect by full id string, each chosen on its own. Nothing is added when none of the three
     * exists.
     */
    private static void addModded(ArrayList<Specimen> out, HolderLookup.Provider registries) {
        // Sorting by the full id string before findFirst makes the pick independent of registry
        // order. Between ids "aaa:x" and "bbb:a", "aaa:x" wins.
        var item = BuiltInRegistries.ITEM.keySet().stream().filter(id -> !id.getNamespace().equals("minecraft"))
                .sorted(Comparator.comparing(Object::toString)).findFirst();
        // Enchantments come from the enchantment lookup in registries, sorted the same way by
        // their key's identifier string.
        var enchant = registries.lookupOrThrow(Registries.ENCHANTMENT).listElements().filter(holder -> !holder.key().identifier().getNamespace().equals("minecraft"))
                .sorted(Comparator.comparing(holder -> holder.key().identifier().toString())).findFirst();
        // Mob effects come from the built-in registry, filtered and sorted like items.
        var effect = BuiltInRegistries.MOB_EFFECT.keySet().stream().filter(id -> !id.getNamespace().equals("minecraft"))
                .sorted(Comparator.comparing(Object::toString)).findFirst();
        // With no non-minecraft entries at all the method returns, and create's result then holds
        // only the fixtures.
        if (item.isEmpty() && enchant.isEmpty() && effect.isEmpty()) return;
        // Built in the same id/count/components JSON shape as the fixtures.
        var data = new JsonObject();
        // Without a modded item the stack falls back to paper, so it can still carry a modded
        // enchantment or effect.
        data.addProperty("id", item.map(Object::toString).orElse("minecraft:paper"));
        data.addProperty("count", 1);
        // Filled only with the components whose modded entry exists.
        var components = new JsonObject();
        // Keys here carry the minecraft: prefix explicitly, unlike the fixture values.
        enchant.ifPresent(holder -> {
            var levels = new JsonObject();
            // The chosen enchantment is applied at level 1.
            levels.addProperty(holder.key().identifier().toString(), 1);
            components.add("minecraft:enchantments", levels);
        });
        // A potion_contents that has only custom_effects, with no base potion.
        effect.ifPresent(id -> {
            var contents = new JsonObject();
            var effects = new JsonArray();
            var instance = new JsonObject();
            instance.addProperty("id", id.toString());
            // One instance of the chosen effect lasting 200 ticks, with no amplifier given.
            instance.addProperty("duration", 200);
            effects.add(instance);
            contents.add("custom_effects", effects);
            components.add("minecraft:potion_contents", contents);
        });
        // If only a modded item exists, components stays empty and the stack is just that item.
        data.add("components", components);
        // Decode errors throw a RuntimeException, which create wraps.
        var stack = ItemStack.CODEC.parse(registries.createSerializationContext(JsonOps.INSTANCE), data).getOrThrow();
        // Numbering continues the sequence: with all 45 fixtures in out, the modded specimen gets
        // 46. out holds every fixture at this point, because create throws before calling this
        // when any fixture failed.
        int number = out.size() + 1;
        // Named with its own message, which takes only the number and no title.
        markTree(stack, tr("cadeditor.message.testkit.b3ece8b067", number), 0);
        // The same strict validation and NBT round trip as the fixtures.
        roundTrip(stack, registries);
        // The empty component set means this specimen contributes no coverage keys.
        out.add(new Specimen(number, tr("cadeditor.message.testkit.822864b0f6"), Set.of(), stack));
    }

    // Names the stack, tags its lore with the marker and recurses into container and bundle contents.
    static void markTree(ItemStack stack, String name, int depth) {
        // depth is 0 for the outer stack. Depths 0 through 16 are marked, and a call at depth 17
        // throws, which also bounds recursion on deeply nested contents.
        if (depth > 16) throw new IllegalArgumentException(tr("cadeditor.message.testkit.5e377c7f6c"));
        // Overwrites any custom name already on the stack, including one a fixture set.
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        // Existing lore lines are kept in order, for example fixture 7's two lines, and a missing
        // lore component reads as empty.
        ArrayList<Component> lore = new ArrayList<>(stack.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines());
        // Removing old marker lines first keeps exactly one marker, placed last, even when a stack
        // is marked more than once.
        lore.removeIf(line -> line.getString().equals(MARKER));
        lore.add(Component.literal(MARKER));
        // The rebuilt lore replaces the component, so the stack ends with its previous lines plus
        // the marker.
        stack.set(DataComponents.LORE, new ItemLore(lore));
        // Null when the stack has no container contents, and then this part is skipped.
        var container = stack.get(DataComponents.CONTAINER);
        if (container != null) {
            // Children are gathered into a list so that changes made while marking them can be
            // written back afterwards.
            List<ItemStack> children = ContainerCopies.copies(container).toList();
            for (var child : children) {
                // Empty slots are skipped. Children that already carry the marker keep their own
                // name and lore, so nested items marked earlier are not renamed. Others get a name
                // built by tr from the parent's name, one level deeper.
                if (!child.isEmpty() && !owned(child)) markTree(child, tr("cadeditor.message.testkit.60c1dee576", name), depth + 1);
            }
            // The list, including empty entries, becomes the new container component, so the
            // marked children end up in the stack.
            stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(children));
        }
        // Null when the stack has no bundle contents, and then this part is skipped.
        var bundle = stack.get(DataComponents.BUNDLE_CONTENTS);
        if (bundle != null) {
            // Same pattern as the container: take the children as a list, mark them, then write
            // them back.
            var children = ContainerCopies.copies(bundle).toList();
            children.forEach(child -> {
                // Entries that already carry the marker are left as they are; the others are named
                // from the parent's name.
                if (!owned(child)) markTree(child, tr("cadeditor.message.testkit.60c1dee576", name), depth + 1);
            });
            // Rebuilds BundleContents from templates of the marked children in their original
            // order.
            stack.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(children.stream().map(ItemStackTemplate::fromNonEmptyStack).toList()));
        }
    }

    /**
     * True only for a non-empty stack with at least one lore line whose full text equals MARKER.
     * An empty stack is never owned.
     */
    static boolean owned(ItemStack stack) {
        // Reads lore with an empty default, so a stack without lore is simply not owned.
        return !stack.isEmpty() && stack.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines().stream().anyMatch(line -> line.getString().equals(MARKER));
    }

    static void roundTrip(ItemStack stack, HolderLookup.Provider registries) {
        // The input must pass strict validation before it is encoded; getOrThrow raises on the
        // first error.
        ItemStack.validateStrict(stack).getOrThrow();
        // Registry-aware NbtOps, the same kind nonDefault uses for its comparison.
        var ops = registries.createSerializationContext(NbtOps.INSTANCE);
        var encoded = ItemStack.CODEC.encodeStart(ops, stack).getOrThrow();
        // Decodes the tag back into a new stack, which is only used for the checks below.
        var decoded = ItemStack.CODEC.parse(ops, encoded).getOrThrow();
        // The decoded stack must also pass strict validation, so decoding cannot quietly produce
        // an invalid stack.
        ItemStack.validateStrict(decoded).getOrThrow();
        // Re-encoding the decoded stack and comparing it with the first tag catches any component
        // that does not survive an NBT encode and decode unchanged. If a value decoded into
        // something that encodes differently, the two tags differ and this throws. The passed
        // stack itself is never changed here.
        if (!encoded.equals(ItemStack.CODEC.encodeStart(ops, decoded).getOrThrow())) {
            throw new IllegalStateException(tr("cadeditor.message.testkit.26d3369a82"));
        }
    }
}
