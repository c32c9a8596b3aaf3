// Stand-in for Minecraft's class net.minecraft.world.entity.EntityType, written for this project
// (minimal: a registered id; the entity stand-ins add creation and sizes).
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final Codec<EntityType<?>> CODEC = Codec.lazyInitialized(() -> BuiltInRegistries.ENTITY_TYPE.byNameCodec());

    /**
     * Every constant is typed EntityType<Entity> here, so create gives a plain Entity that callers
     * must cast. In Minecraft each constant carries its entity class, such as EntityType<Zombie>.
     */
    public static final EntityType<Entity> ALLAY = register("allay");
    public static final EntityType<Entity> AREA_EFFECT_CLOUD = register("area_effect_cloud");
    public static final EntityType<Entity> ARMADILLO = register("armadillo");
    public static final EntityType<Entity> ARMOR_STAND = register("armor_stand");
    public static final EntityType<Entity> ARROW = register("arrow");
    public static final EntityType<Entity> AXOLOTL = register("axolotl");
    public static final EntityType<Entity> BAT = register("bat");
    public static final EntityType<Entity> BEE = register("bee");
    public static final EntityType<Entity> BLAZE = register("blaze");
    public static final EntityType<Entity> BLOCK_DISPLAY = register("block_display");
    public static final EntityType<Entity> BOAT = register("boat");
    public static final EntityType<Entity> BOGGED = register("bogged");
    public static final EntityType<Entity> BREEZE = register("breeze");
    public static final EntityType<Entity> CAMEL = register("camel");
    public static final EntityType<Entity> CAT = register("cat");
    public static final EntityType<Entity> CAVE_SPIDER = register("cave_spider");
    public static final EntityType<Entity> CHEST_BOAT = register("chest_boat");
    public static final EntityType<Entity> CHEST_MINECART = register("chest_minecart");
    public static final EntityType<Entity> CHICKEN = register("chicken");
    public static final EntityType<Entity> COD = register("cod");
    public static final EntityType<Entity> COMMAND_BLOCK_MINECART = register("command_block_minecart");
    public static final EntityType<Entity> COW = register("cow");
    public static final EntityType<Entity> CREAKING = register("creaking");
    public static final EntityType<Entity> CREEPER = register("creeper");
    public static final EntityType<Entity> DOLPHIN = register("dolphin");
    public static final EntityType<Entity> DONKEY = register("donkey");
    public static final EntityType<Entity> DRAGON_FIREBALL = register("dragon_fireball");
    public static final EntityType<Entity> DROWNED = register("drowned");
    public static final EntityType<Entity> EGG = register("egg");
    public static final EntityType<Entity> ELDER_GUARDIAN = register("elder_guardian");
    public static final EntityType<Entity> END_CRYSTAL = register("end_crystal");
    public static final EntityType<Entity> ENDER_DRAGON = register("ender_dragon");
    public static final EntityType<Entity> ENDER_PEARL = register("ender_pearl");
    public static final EntityType<Entity> ENDERMAN = register("enderman");
    public static final EntityType<Entity> ENDERMITE = register("endermite");
    public static final EntityType<Entity> EVOKER = register("evoker");
    public static final EntityType<Entity> EVOKER_FANGS = register("evoker_fangs");
    public static final EntityType<Entity> EXPERIENCE_BOTTLE = register("experience_bottle");
    public static final EntityType<Entity> EXPERIENCE_ORB = register("experience_orb");
    public static final EntityType<Entity> EYE_OF_ENDER = register("eye_of_ender");
    public static final EntityType<Entity> FALLING_BLOCK = register("falling_block");
    public static final EntityType<Entity> FIREBALL = register("fireball");
    public static final EntityType<Entity> FIREWORK_ROCKET = register("firework_rocket");
    public static final EntityType<Entity> FOX = register("fox");
    public static final EntityType<Entity> FROG = register("frog");
    public static final EntityType<Entity> FURNACE_MINECART = register("furnace_minecart");
    public static final EntityType<Entity> GHAST = register("ghast");
    public static final EntityType<Entity> GIANT = register("giant");
    public static final EntityType<Entity> GLOW_ITEM_FRAME = register("glow_item_frame");
    public static final EntityType<Entity> GLOW_SQUID = register("glow_squid");
    public static final EntityType<Entity> GOAT = register("goat");
    public static final EntityType<Entity> GUARDIAN = register("guardian");
    public static final EntityType<Entity> HAPPY_GHAST = register("happy_ghast");
    public static final EntityType<Entity> HOGLIN = register("hoglin");
    public static final EntityType<Entity> HOPPER_MINECART = register("hopper_minecart");
    public static final EntityType<Entity> HORSE = register("horse");
    public static final EntityType<Entity> HUSK = register("husk");
    public static final EntityType<Entity> ILLUSIONER = register("illusioner");
    public static final EntityType<Entity> INTERACTION = register("interaction");
    public static final EntityType<Entity> IRON_GOLEM = register("iron_golem");
    public static final EntityType<Entity> ITEM = register("item");
    public static final EntityType<Entity> ITEM_DISPLAY = register("item_display");
    public static final EntityType<Entity> ITEM_FRAME = register("item_frame");
    public static final EntityType<Entity> LEASH_KNOT = register("leash_knot");
    public static final EntityType<Entity> LIGHTNING_BOLT = register("lightning_bolt");
    public static final EntityType<Entity> LLAMA = register("llama");
    public static final EntityType<Entity> LLAMA_SPIT = register("llama_spit");
    public static final EntityType<Entity> MAGMA_CUBE = register("magma_cube");
    public static final EntityType<Entity> MARKER = register("marker");
    public static final EntityType<Entity> MINECART = register("minecart");
    public static final EntityType<Entity> MOOSHROOM = register("mooshroom");
    public static final EntityType<Entity> MULE = register("mule");
    public static final EntityType<Entity> NAUTILUS = register("nautilus");
    public static final EntityType<Entity> OCELOT = register("ocelot");
    public static final EntityType<Entity> OMINOUS_ITEM_SPAWNER = register("ominous_item_spawner");
    public static final EntityType<Entity> PAINTING = register("painting");
    public static final EntityType<Entity> PANDA = register("panda");
    public static final EntityType<Entity> PARROT = register("parrot");
    public static final EntityType<Entity> PHANTOM = register("phantom");
    public static final EntityType<Entity> PIG = register("pig");
    public static final EntityType<Entity> PIGLIN = register("piglin");
    public static final EntityType<Entity> PIGLIN_BRUTE = register("piglin_brute");
    public static final EntityType<Entity> PILLAGER = register("pillager");
    public static final EntityType<Entity> POLAR_BEAR = register("polar_bear");
    public static final EntityType<Entity> POTION = register("potion");
    public static final EntityType<Entity> PUFFERFISH = register("pufferfish");
    public static final EntityType<Entity> RABBIT = register("rabbit");
    public static final EntityType<Entity> RAVAGER = register("ravager");
    public static final EntityType<Entity> SALMON = register("salmon");
    public static final EntityType<Entity> SHEEP = register("sheep");
    public static final EntityType<Entity> SHULKER = register("shulker");
    public static final EntityType<Entity> SHULKER_BULLET = register("shulker_bullet");
    public static final EntityType<Entity> SILVERFISH = register("silverfish");
    public static final EntityType<Entity> SKELETON = register("skeleton");
    public static final EntityType<Entity> SKELETON_HORSE = register("skeleton_horse");
    public static final EntityType<Entity> SLIME = register("slime");
    public static final EntityType<Entity> SMALL_FIREBALL = register("small_fireball");
    public static final EntityType<Entity> SNIFFER = register("sniffer");
    public static final EntityType<Entity> SNOW_GOLEM = register("snow_golem");
    public static final EntityType<Entity> SNOWBALL = register("snowball");
    public static final EntityType<Entity> SPAWNER_MINECART = register("spawner_minecart");
    public static final EntityType<Entity> SPECTRAL_ARROW = register("spectral_arrow");
    public static final EntityType<Entity> SPIDER = register("spider");
    public static final EntityType<Entity> SQUID = register("squid");
    public static final EntityType<Entity> STRAY = register("stray");
    public static final EntityType<Entity> STRIDER = register("strider");
    public static final EntityType<Entity> TADPOLE = register("tadpole");
    public static final EntityType<Entity> TEXT_DISPLAY = register("text_display");
    public static final EntityType<Entity> TNT = register("tnt");
    public static final EntityType<Entity> TNT_MINECART = register("tnt_minecart");
    public static final EntityType<Entity> TRADER_LLAMA = register("trader_llama");
    public static final EntityType<Entity> TRIDENT = register("trident");
    public static final EntityType<Entity> TROPICAL_FISH = register("tropical_fish");
    public static final EntityType<Entity> TURTLE = register("turtle");
    public static final EntityType<Entity> VEX = register("vex");
    public static final EntityType<Entity> VILLAGER = register("villager");
    public static final EntityType<Entity> VINDICATOR = register("vindicator");
    public static final EntityType<Entity> WANDERING_TRADER = register("wandering_trader");
    public static final EntityType<Entity> WARDEN = register("warden");
    public static final EntityType<Entity> WIND_CHARGE = register("wind_charge");
    public static final EntityType<Entity> WITCH = register("witch");
    public static final EntityType<Entity> WITHER = register("wither");
    public static final EntityType<Entity> WITHER_SKELETON = register("wither_skeleton");
    public static final EntityType<Entity> WITHER_SKULL = register("wither_skull");
    public static final EntityType<Entity> WOLF = register("wolf");
    public static final EntityType<Entity> ZOGLIN = register("zoglin");
    public static final EntityType<Entity> ZOMBIE = register("zombie");
    public static final EntityType<Entity> ZOMBIE_HORSE = register("zombie_horse");
    public static final EntityType<Entity> ZOMBIE_NAUTILUS = register("zombie_nautilus");
    public static final EntityType<Entity> ZOMBIE_VILLAGER = register("zombie_villager");
    public static final EntityType<Entity> ZOMBIFIED_PIGLIN = register("zombified_piglin");
    public static final EntityType<Entity> COPPER_GOLEM = register("copper_golem");
    public static final EntityType<Entity> PARCHED = register("parched");
    public static final EntityType<Entity> CAMEL_HUSK = register("camel_husk");
    public static final EntityType<Entity> MANNEQUIN = register("mannequin");
    public static final EntityType<Entity> PLAYER = register("player");
    public static final EntityType<Entity> FISHING_BOBBER = register("fishing_bobber");
    public static final EntityType<Entity> SULFUR_CUBE = register("sulfur_cube");

    private EntityFactory factory = EntityFactory.DEFAULT;
    /**
     * Types left out of the stub's table keep this 0.6 by 1.8 box and the default factory; in
     * Minecraft each type has its own size, a snowball for example being 0.25 by 0.25.
     */
    private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
    private boolean opOnly;
    private boolean serialize = true;

    static {
        EntityFactory.install();
    }

    public EntityType() {
    }

    private static <T extends Entity> EntityType<T> register(String name) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, name, new EntityType<>());
    }

    /** Set up by the stand-in's type table: how to build this type, its size and flags. */
    void configure(EntityFactory factory, EntityDimensions dimensions, boolean opOnly, boolean serialize) {
        this.factory = factory;
        this.dimensions = dimensions;
        this.opOnly = opOnly;
        this.serialize = serialize;
    }

    void configureOpOnly() { opOnly = true; }
    void configureNotSerialized() { serialize = false; }

    /** A fresh entity of this type with its type's defaults, or null for a type that cannot be built (player). */
    @SuppressWarnings("unchecked")
    public T create(Level level, EntitySpawnReason reason) {
        // The spawn reason is ignored and no feature flags are checked; Minecraft's create returns
        // null for a type that is not enabled in the level.
        return factory == null ? null : (T) factory.create(this, level);
    }

    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public boolean onlyOpCanSetNbt() { return opOnly; }
    public boolean canSerialize() { return serialize; }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public static Optional<EntityType<?>> byString(String id) {
        Identifier key = Identifier.tryParse(id);
        return key == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(key);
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
