// Stand-in for Minecraft's class net.minecraft.world.entity.EntityType, written for this project
// (minimal: a registered id; the entity stand-ins add creation and sizes).
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public class EntityType<T> {
    public static final Codec<EntityType<?>> CODEC = Codec.lazyInitialized(() -> BuiltInRegistries.ENTITY_TYPE.byNameCodec());

    public static final EntityType<Object> ALLAY = register("allay");
    public static final EntityType<Object> AREA_EFFECT_CLOUD = register("area_effect_cloud");
    public static final EntityType<Object> ARMADILLO = register("armadillo");
    public static final EntityType<Object> ARMOR_STAND = register("armor_stand");
    public static final EntityType<Object> ARROW = register("arrow");
    public static final EntityType<Object> AXOLOTL = register("axolotl");
    public static final EntityType<Object> BAT = register("bat");
    public static final EntityType<Object> BEE = register("bee");
    public static final EntityType<Object> BLAZE = register("blaze");
    public static final EntityType<Object> BLOCK_DISPLAY = register("block_display");
    public static final EntityType<Object> BOAT = register("boat");
    public static final EntityType<Object> BOGGED = register("bogged");
    public static final EntityType<Object> BREEZE = register("breeze");
    public static final EntityType<Object> CAMEL = register("camel");
    public static final EntityType<Object> CAT = register("cat");
    public static final EntityType<Object> CAVE_SPIDER = register("cave_spider");
    public static final EntityType<Object> CHEST_BOAT = register("chest_boat");
    public static final EntityType<Object> CHEST_MINECART = register("chest_minecart");
    public static final EntityType<Object> CHICKEN = register("chicken");
    public static final EntityType<Object> COD = register("cod");
    public static final EntityType<Object> COMMAND_BLOCK_MINECART = register("command_block_minecart");
    public static final EntityType<Object> COW = register("cow");
    public static final EntityType<Object> CREAKING = register("creaking");
    public static final EntityType<Object> CREEPER = register("creeper");
    public static final EntityType<Object> DOLPHIN = register("dolphin");
    public static final EntityType<Object> DONKEY = register("donkey");
    public static final EntityType<Object> DRAGON_FIREBALL = register("dragon_fireball");
    public static final EntityType<Object> DROWNED = register("drowned");
    public static final EntityType<Object> EGG = register("egg");
    public static final EntityType<Object> ELDER_GUARDIAN = register("elder_guardian");
    public static final EntityType<Object> END_CRYSTAL = register("end_crystal");
    public static final EntityType<Object> ENDER_DRAGON = register("ender_dragon");
    public static final EntityType<Object> ENDER_PEARL = register("ender_pearl");
    public static final EntityType<Object> ENDERMAN = register("enderman");
    public static final EntityType<Object> ENDERMITE = register("endermite");
    public static final EntityType<Object> EVOKER = register("evoker");
    public static final EntityType<Object> EVOKER_FANGS = register("evoker_fangs");
    public static final EntityType<Object> EXPERIENCE_BOTTLE = register("experience_bottle");
    public static final EntityType<Object> EXPERIENCE_ORB = register("experience_orb");
    public static final EntityType<Object> EYE_OF_ENDER = register("eye_of_ender");
    public static final EntityType<Object> FALLING_BLOCK = register("falling_block");
    public static final EntityType<Object> FIREBALL = register("fireball");
    public static final EntityType<Object> FIREWORK_ROCKET = register("firework_rocket");
    public static final EntityType<Object> FOX = register("fox");
    public static final EntityType<Object> FROG = register("frog");
    public static final EntityType<Object> FURNACE_MINECART = register("furnace_minecart");
    public static final EntityType<Object> GHAST = register("ghast");
    public static final EntityType<Object> GIANT = register("giant");
    public static final EntityType<Object> GLOW_ITEM_FRAME = register("glow_item_frame");
    public static final EntityType<Object> GLOW_SQUID = register("glow_squid");
    public static final EntityType<Object> GOAT = register("goat");
    public static final EntityType<Object> GUARDIAN = register("guardian");
    public static final EntityType<Object> HAPPY_GHAST = register("happy_ghast");
    public static final EntityType<Object> HOGLIN = register("hoglin");
    public static final EntityType<Object> HOPPER_MINECART = register("hopper_minecart");
    public static final EntityType<Object> HORSE = register("horse");
    public static final EntityType<Object> HUSK = register("husk");
    public static final EntityType<Object> ILLUSIONER = register("illusioner");
    public static final EntityType<Object> INTERACTION = register("interaction");
    public static final EntityType<Object> IRON_GOLEM = register("iron_golem");
    public static final EntityType<Object> ITEM = register("item");
    public static final EntityType<Object> ITEM_DISPLAY = register("item_display");
    public static final EntityType<Object> ITEM_FRAME = register("item_frame");
    public static final EntityType<Object> LEASH_KNOT = register("leash_knot");
    public static final EntityType<Object> LIGHTNING_BOLT = register("lightning_bolt");
    public static final EntityType<Object> LLAMA = register("llama");
    public static final EntityType<Object> LLAMA_SPIT = register("llama_spit");
    public static final EntityType<Object> MAGMA_CUBE = register("magma_cube");
    public static final EntityType<Object> MARKER = register("marker");
    public static final EntityType<Object> MINECART = register("minecart");
    public static final EntityType<Object> MOOSHROOM = register("mooshroom");
    public static final EntityType<Object> MULE = register("mule");
    public static final EntityType<Object> NAUTILUS = register("nautilus");
    public static final EntityType<Object> OCELOT = register("ocelot");
    public static final EntityType<Object> OMINOUS_ITEM_SPAWNER = register("ominous_item_spawner");
    public static final EntityType<Object> PAINTING = register("painting");
    public static final EntityType<Object> PANDA = register("panda");
    public static final EntityType<Object> PARROT = register("parrot");
    public static final EntityType<Object> PHANTOM = register("phantom");
    public static final EntityType<Object> PIG = register("pig");
    public static final EntityType<Object> PIGLIN = register("piglin");
    public static final EntityType<Object> PIGLIN_BRUTE = register("piglin_brute");
    public static final EntityType<Object> PILLAGER = register("pillager");
    public static final EntityType<Object> POLAR_BEAR = register("polar_bear");
    public static final EntityType<Object> POTION = register("potion");
    public static final EntityType<Object> PUFFERFISH = register("pufferfish");
    public static final EntityType<Object> RABBIT = register("rabbit");
    public static final EntityType<Object> RAVAGER = register("ravager");
    public static final EntityType<Object> SALMON = register("salmon");
    public static final EntityType<Object> SHEEP = register("sheep");
    public static final EntityType<Object> SHULKER = register("shulker");
    public static final EntityType<Object> SHULKER_BULLET = register("shulker_bullet");
    public static final EntityType<Object> SILVERFISH = register("silverfish");
    public static final EntityType<Object> SKELETON = register("skeleton");
    public static final EntityType<Object> SKELETON_HORSE = register("skeleton_horse");
    public static final EntityType<Object> SLIME = register("slime");
    public static final EntityType<Object> SMALL_FIREBALL = register("small_fireball");
    public static final EntityType<Object> SNIFFER = register("sniffer");
    public static final EntityType<Object> SNOW_GOLEM = register("snow_golem");
    public static final EntityType<Object> SNOWBALL = register("snowball");
    public static final EntityType<Object> SPAWNER_MINECART = register("spawner_minecart");
    public static final EntityType<Object> SPECTRAL_ARROW = register("spectral_arrow");
    public static final EntityType<Object> SPIDER = register("spider");
    public static final EntityType<Object> SQUID = register("squid");
    public static final EntityType<Object> STRAY = register("stray");
    public static final EntityType<Object> STRIDER = register("strider");
    public static final EntityType<Object> TADPOLE = register("tadpole");
    public static final EntityType<Object> TEXT_DISPLAY = register("text_display");
    public static final EntityType<Object> TNT = register("tnt");
    public static final EntityType<Object> TNT_MINECART = register("tnt_minecart");
    public static final EntityType<Object> TRADER_LLAMA = register("trader_llama");
    public static final EntityType<Object> TRIDENT = register("trident");
    public static final EntityType<Object> TROPICAL_FISH = register("tropical_fish");
    public static final EntityType<Object> TURTLE = register("turtle");
    public static final EntityType<Object> VEX = register("vex");
    public static final EntityType<Object> VILLAGER = register("villager");
    public static final EntityType<Object> VINDICATOR = register("vindicator");
    public static final EntityType<Object> WANDERING_TRADER = register("wandering_trader");
    public static final EntityType<Object> WARDEN = register("warden");
    public static final EntityType<Object> WIND_CHARGE = register("wind_charge");
    public static final EntityType<Object> WITCH = register("witch");
    public static final EntityType<Object> WITHER = register("wither");
    public static final EntityType<Object> WITHER_SKELETON = register("wither_skeleton");
    public static final EntityType<Object> WITHER_SKULL = register("wither_skull");
    public static final EntityType<Object> WOLF = register("wolf");
    public static final EntityType<Object> ZOGLIN = register("zoglin");
    public static final EntityType<Object> ZOMBIE = register("zombie");
    public static final EntityType<Object> ZOMBIE_HORSE = register("zombie_horse");
    public static final EntityType<Object> ZOMBIE_NAUTILUS = register("zombie_nautilus");
    public static final EntityType<Object> ZOMBIE_VILLAGER = register("zombie_villager");
    public static final EntityType<Object> ZOMBIFIED_PIGLIN = register("zombified_piglin");
    public static final EntityType<Object> COPPER_GOLEM = register("copper_golem");
    public static final EntityType<Object> PARCHED = register("parched");
    public static final EntityType<Object> CAMEL_HUSK = register("camel_husk");
    public static final EntityType<Object> MANNEQUIN = register("mannequin");
    public static final EntityType<Object> PLAYER = register("player");
    public static final EntityType<Object> FISHING_BOBBER = register("fishing_bobber");

    public EntityType() {
    }

    private static <T> EntityType<T> register(String name) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, name, new EntityType<>());
    }

    public String getDescriptionId() {
        var id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? "entity.unregistered" : "entity." + id.getNamespace() + "." + id.getPath();
    }

    @Override
    public String toString() {
        var id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? "unregistered entity type" : id.toString();
    }
}
