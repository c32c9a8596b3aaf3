// Stand-in for Minecraft's class net.minecraft.core.component.DataComponents, written for this project.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.AdventureModePredicate;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ComponentCodecs;
import net.minecraft.world.item.component.ComponentCodecs.Marker;
import net.minecraft.world.item.component.ComponentCodecs.Shape;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DeathProtection;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.component.FoodProperties;
import net.minecraft.world.item.component.GenericValue;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * The item component types, registered in BuiltInRegistries.DATA_COMPONENT_TYPE. Values whose
 * fields this project reads have typed codecs; the rest hold a GenericValue (their NBT form) with
 * a codec that only checks the top-level shape. A null codec marks a transient component.
 */
public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", CustomData.CODEC);
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", Codec.intRange(1, 99));
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", ComponentCodecs.POSITIVE_INT);
    public static final DataComponentType<Integer> DAMAGE = register("damage", ComponentCodecs.NON_NEGATIVE_INT);
    public static final DataComponentType<Marker> UNBREAKABLE = register("unbreakable", Codec.unit(Marker.INSTANCE));
    public static final DataComponentType<GenericValue> USE_EFFECTS = register("use_effects", ComponentCodecs.generic(Shape.MAP));
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", ComponentSerialization.CODEC);
    public static final DataComponentType<Float> MINIMUM_ATTACK_CHARGE = register("minimum_attack_charge", Codec.floatRange(0.0F, 1.0F));
    public static final DataComponentType<GenericValue> DAMAGE_TYPE = register("damage_type", ComponentCodecs.generic(Shape.ID));
    public static final DataComponentType<Component> ITEM_NAME = register("item_name", ComponentSerialization.CODEC);
    public static final DataComponentType<Identifier> ITEM_MODEL = register("item_model", distinct(Identifier.CODEC));
    public static final DataComponentType<ItemLore> LORE = register("lore", ItemLore.CODEC);
    public static final DataComponentType<Rarity> RARITY = register("rarity", Rarity.CODEC);
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", ItemEnchantments.CODEC);
    public static final DataComponentType<AdventureModePredicate> CAN_PLACE_ON = register("can_place_on", AdventureModePredicate.CODEC);
    public static final DataComponentType<AdventureModePredicate> CAN_BREAK = register("can_break", AdventureModePredicate.CODEC);
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers", ItemAttributeModifiers.CODEC);
    public static final DataComponentType<GenericValue> CUSTOM_MODEL_DATA = register("custom_model_data", ComponentCodecs.generic(Shape.MAP));
    public static final DataComponentType<TooltipDisplay> TOOLTIP_DISPLAY = register("tooltip_display", TooltipDisplay.CODEC);
    public static final DataComponentType<Integer> REPAIR_COST = register("repair_cost", ComponentCodecs.NON_NEGATIVE_INT);
    public static final DataComponentType<Marker> CREATIVE_SLOT_LOCK = register("creative_slot_lock", null);
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override", Codec.BOOL);
    public static final DataComponentType<Marker> INTANGIBLE_PROJECTILE = register("intangible_projectile", Codec.unit(Marker.INSTANCE));
    public static final DataComponentType<FoodProperties> FOOD = register("food", FoodProperties.CODEC);
    public static final DataComponentType<Consumable> CONSUMABLE = register("consumable", Consumable.CODEC);
    public static final DataComponentType<GenericValue> USE_REMAINDER = register("use_remainder", ComponentCodecs.generic(Shape.MAP));
    public static final DataComponentType<GenericValue> USE_COOLDOWN = register("use_cooldown", ComponentCodecs.generic(Shape.MAP));
    public static final DataComponentType<GenericValue> DAMAGE_RESISTANT = register("damage_resistant", ComponentCodecs.generic(Shape.MAP));
    public static final DataComponentType<GenericValue> TOOL = register("tool", ComponentCodecs.generic(Shape.MAP));
    public static final DataComponentType<GenericValue> WEAPON = register("weapon", ComponentCodecs.generic(Shape.MAP));
    public static final DataComponentType<GenericValue> ATTACK_RANGE = register("attack_range", ComponentCodecs.generic(Shape.MAP));
    public static final DataComponentType<GenericValue> ENCHANTABLE = register("enchantable", ComponentCodecs.generic(Shape.MAP));
    public static final DataComponentType<net.minecraft.world.item.equipment.Equippable> EQUIPPABLE = register("equippable", net.minecraft.world.item.equipment.Equippable.CODEC);
    public static final DataComponentType<GenericValue> REPAIRABLE = register("repairable", ComponentCodecs.generic(Shape.MAP));
    public static final DataComponentType<Marker> GLIDER = register("glider", Codec.unit(Marker.INSTANCE));
    public static final DataComponentType<Identifier> TOOLTIP_STYLE = register("tooltip_style", distinct(Identifier.CODEC));
    public static final DataComponentType<DeathProtection> DEATH_PROTECTION = register("death_protection", DeathProtection.CODEC);
    public static final DataComponentType<GenericValue> BLOCKS_ATTACKS = register("blocks_attacks", ComponentCodecs.generic(Shape.MAP));
    public static final DataComponentType<GenericValue> PIERCING_WEAPON = register("piercing_weapon", ComponentCodecs.generic(Shape.MAP));
    public static final DataComponentType<GenericValue> KINETIC_WEAPON = register("kinetic_weapon", ComponentCodecs.generic(Shape.MAP));
    public static final DataComponentType<GenericValue> SWING_ANIMATION = register("swing_animation", ComponentCodecs.generic(Shape.MAP));
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments", ItemEnchantments.CODEC);
    public static final DataComponentType<Integer> DYED_COLOR = register("dyed_color", Codec.INT);
    public static final DataComponentType<Integer> MAP_COLOR = register("map_color", distinct(Codec.INT));
    public static final DataComponentType<net.minecraft.world.level.saveddata.maps.MapId> MAP_ID = register("map_id", net.minecraft.world.level.saveddata.maps.MapId.CODEC);
    public static final DataComponentType<GenericValue> MAP_DECORATIONS = register("map_decorations", ComponentCodecs.generic(Shape.MAP));
    public static final DataComponentType<GenericValue> MAP_POST_PROCESSING = register("map_post_processing", null);
    public static final DataComponentType<GenericValue> CHARGED_PROJECTILES = register("charged_projectiles", ComponentCodecs.generic(Shape.LIST));
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = register("bundle_contents", BundleContents.CODEC);
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents", PotionContents.CODEC);
    public static final DataComponentType<Float> POTION_DURATION_SCALE = register("potion_duration_scale", ComponentCodecs.NON_NEGATIVE_FLOAT);
    public static final DataComponentType<GenericValue> SUSPICIOUS_STEW_EFFECTS = register("suspicious_stew_effects", ComponentCodecs.generic(Shape.LIST));
    public static final DataComponentType<GenericValue> WRITABLE_BOOK_CONTENT = register("writable_book_content", ComponentCodecs.generic(Shape.MAP));
    public static final DataComponentType<GenericValue> WRITTEN_BOOK_CONTENT = register("written_book_content", ComponentCodecs.generic(Shape.MAP));
    public static final DataComponentType<GenericValue> TRIM = register("trim", ComponentCodecs.generic(Shape.MAP));
    public static final DataComponentType<GenericValue> DEBUG_STICK_STATE = register("debug_stick_state", ComponentCodecs.generic(Shape.MAP));
    public static final DataComponentType<TypedEntityData<EntityType<?>>> ENTITY_DATA = register("entity_data", TypedEntityData.codec(EntityType.CODEC));
    public static final DataComponentType<CustomData> BUCKET_ENTITY_DATA = register("bucket_entity_data", CustomData.CODEC);
    public static final DataComponentType<TypedEntityData<BlockEntityType<?>>> BLOCK_ENTITY_DATA = register("block_entity_data", TypedEntityData.codec(BlockEntityType.CODEC));
    public static final DataComponentType<GenericValue> INSTRUMENT = register("instrument", ComponentCodecs.generic(Shape.ID_OR_MAP));
    public static final DataComponentType<GenericValue> PROVIDES_TRIM_MATERIAL = register("provides_trim_material", ComponentCodecs.generic(Shape.ID));
    public static final DataComponentType<Integer> OMINOUS_BOTTLE_AMPLIFIER = register("ominous_bottle_amplifier", Codec.intRange(0, 4));
    public static final DataComponentType<GenericValue> JUKEBOX_PLAYABLE = register("jukebox_playable", ComponentCodecs.generic(Shape.ID));
    public static final DataComponentType<GenericValue> PROVIDES_BANNER_PATTERNS = register("provides_banner_patterns", ComponentCodecs.generic(Shape.ID_OR_TAG));
    public static final DataComponentType<GenericValue> RECIPES = register("recipes", ComponentCodecs.generic(Shape.LIST));
    public static final DataComponentType<GenericValue> LODESTONE_TRACKER = register("lodestone_tracker", ComponentCodecs.generic(Shape.MAP));
    public static final DataComponentType<FireworkExplosion> FIREWORK_EXPLOSION = register("firework_explosion", FireworkExplosion.CODEC);
    public static final DataComponentType<Fireworks> FIREWORKS = register("fireworks", Fireworks.CODEC);
    public static final DataComponentType<GenericValue> PROFILE = register("profile", ComponentCodecs.generic(Shape.ANY));
    public static final DataComponentType<GenericValue> NOTE_BLOCK_SOUND = register("note_block_sound", ComponentCodecs.generic(Shape.ID));
    public static final DataComponentType<GenericValue> BANNER_PATTERNS = register("banner_patterns", ComponentCodecs.generic(Shape.LIST));
    public static final DataComponentType<DyeColor> BASE_COLOR = register("base_color", DyeColor.CODEC);
    public static final DataComponentType<GenericValue> POT_DECORATIONS = register("pot_decorations", ComponentCodecs.generic(Shape.LIST));
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container", ItemContainerContents.CODEC);
    public static final DataComponentType<GenericValue> BLOCK_STATE = register("block_state", ComponentCodecs.generic(Shape.MAP));
    public static final DataComponentType<GenericValue> BEES = register("bees", ComponentCodecs.generic(Shape.LIST));
    public static final DataComponentType<GenericValue> LOCK = register("lock", ComponentCodecs.generic(Shape.MAP));
    public static final DataComponentType<GenericValue> CONTAINER_LOOT = register("container_loot", ComponentCodecs.generic(Shape.MAP));
    public static final DataComponentType<GenericValue> BREAK_SOUND = register("break_sound", ComponentCodecs.generic(Shape.ID_OR_MAP));
    public static final DataComponentType<GenericValue> VILLAGER_VARIANT = register("villager/variant", ComponentCodecs.generic(Shape.ID));
    public static final DataComponentType<GenericValue> WOLF_VARIANT = register("wolf/variant", ComponentCodecs.generic(Shape.ID));
    public static final DataComponentType<GenericValue> WOLF_SOUND_VARIANT = register("wolf/sound_variant", ComponentCodecs.generic(Shape.ID));
    public static final DataComponentType<DyeColor> WOLF_COLLAR = register("wolf/collar", DyeColor.CODEC);
    public static final DataComponentType<GenericValue> FOX_VARIANT = register("fox/variant", ComponentCodecs.generic(Shape.STRING));
    public static final DataComponentType<GenericValue> SALMON_SIZE = register("salmon/size", ComponentCodecs.generic(Shape.STRING));
    public static final DataComponentType<GenericValue> PARROT_VARIANT = register("parrot/variant", ComponentCodecs.generic(Shape.STRING));
    public static final DataComponentType<GenericValue> TROPICAL_FISH_PATTERN = register("tropical_fish/pattern", ComponentCodecs.generic(Shape.STRING));
    public static final DataComponentType<DyeColor> TROPICAL_FISH_BASE_COLOR = register("tropical_fish/base_color", DyeColor.CODEC);
    public static final DataComponentType<DyeColor> TROPICAL_FISH_PATTERN_COLOR = register("tropical_fish/pattern_color", DyeColor.CODEC);
    public static final DataComponentType<GenericValue> MOOSHROOM_VARIANT = register("mooshroom/variant", ComponentCodecs.generic(Shape.STRING));
    public static final DataComponentType<GenericValue> RABBIT_VARIANT = register("rabbit/variant", ComponentCodecs.generic(Shape.STRING));
    public static final DataComponentType<GenericValue> PIG_VARIANT = register("pig/variant", ComponentCodecs.generic(Shape.ID));
    public static final DataComponentType<GenericValue> PIG_SOUND_VARIANT = register("pig/sound_variant", ComponentCodecs.generic(Shape.ID));
    public static final DataComponentType<GenericValue> COW_VARIANT = register("cow/variant", ComponentCodecs.generic(Shape.ID));
    public static final DataComponentType<GenericValue> COW_SOUND_VARIANT = register("cow/sound_variant", ComponentCodecs.generic(Shape.ID));
    public static final DataComponentType<GenericValue> CHICKEN_VARIANT = register("chicken/variant", ComponentCodecs.generic(Shape.ID));
    public static final DataComponentType<GenericValue> CHICKEN_SOUND_VARIANT = register("chicken/sound_variant", ComponentCodecs.generic(Shape.ID));
    public static final DataComponentType<GenericValue> ZOMBIE_NAUTILUS_VARIANT = register("zombie_nautilus/variant", ComponentCodecs.generic(Shape.ID));
    public static final DataComponentType<GenericValue> FROG_VARIANT = register("frog/variant", ComponentCodecs.generic(Shape.ID));
    public static final DataComponentType<GenericValue> HORSE_VARIANT = register("horse/variant", ComponentCodecs.generic(Shape.STRING));
    public static final DataComponentType<GenericValue> PAINTING_VARIANT = register("painting/variant", ComponentCodecs.generic(Shape.ID));
    public static final DataComponentType<GenericValue> LLAMA_VARIANT = register("llama/variant", ComponentCodecs.generic(Shape.STRING));
    public static final DataComponentType<GenericValue> AXOLOTL_VARIANT = register("axolotl/variant", ComponentCodecs.generic(Shape.STRING));
    public static final DataComponentType<GenericValue> CAT_VARIANT = register("cat/variant", ComponentCodecs.generic(Shape.ID));
    public static final DataComponentType<GenericValue> CAT_SOUND_VARIANT = register("cat/sound_variant", ComponentCodecs.generic(Shape.ID));
    public static final DataComponentType<DyeColor> CAT_COLLAR = register("cat/collar", DyeColor.CODEC);
    public static final DataComponentType<DyeColor> SHEEP_COLOR = register("sheep/color", DyeColor.CODEC);
    public static final DataComponentType<DyeColor> SHULKER_COLOR = register("shulker/color", DyeColor.CODEC);
    public static final DataComponentType<DyeColor> DYE = register("dye", DyeColor.CODEC);

    static {
        net.minecraft.world.item.consume_effects.ConsumeEffect.Type.bootstrap();
    }

    private DataComponents() {}

    /** A codec object of its own, so components sharing a base codec are told apart by identity. */
    private static <T> Codec<T> distinct(Codec<T> codec) {
        return codec.xmap(value -> value, value -> value);
    }

    /**
     * Each type is built straight from its codec, so none gets a network codec or an encoding
     * cache as Minecraft's builder-made types do.
     */
    private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, name, new DataComponentType<>(codec));
    }
}
