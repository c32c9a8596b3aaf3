// Stand-in for Minecraft's class net.minecraft.world.item.enchantment.Enchantments, written for this project.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Keys of the vanilla enchantments; loading this class registers them in the enchantment registry. */
public final class Enchantments {
    public static final ResourceKey<Enchantment> PROTECTION = key("protection");
    public static final ResourceKey<Enchantment> FIRE_PROTECTION = key("fire_protection");
    public static final ResourceKey<Enchantment> FEATHER_FALLING = key("feather_falling");
    public static final ResourceKey<Enchantment> BLAST_PROTECTION = key("blast_protection");
    public static final ResourceKey<Enchantment> PROJECTILE_PROTECTION = key("projectile_protection");
    public static final ResourceKey<Enchantment> RESPIRATION = key("respiration");
    public static final ResourceKey<Enchantment> AQUA_AFFINITY = key("aqua_affinity");
    public static final ResourceKey<Enchantment> THORNS = key("thorns");
    public static final ResourceKey<Enchantment> DEPTH_STRIDER = key("depth_strider");
    public static final ResourceKey<Enchantment> FROST_WALKER = key("frost_walker");
    public static final ResourceKey<Enchantment> BINDING_CURSE = key("binding_curse");
    public static final ResourceKey<Enchantment> SOUL_SPEED = key("soul_speed");
    public static final ResourceKey<Enchantment> SWIFT_SNEAK = key("swift_sneak");
    public static final ResourceKey<Enchantment> SHARPNESS = key("sharpness");
    public static final ResourceKey<Enchantment> SMITE = key("smite");
    public static final ResourceKey<Enchantment> BANE_OF_ARTHROPODS = key("bane_of_arthropods");
    public static final ResourceKey<Enchantment> KNOCKBACK = key("knockback");
    public static final ResourceKey<Enchantment> FIRE_ASPECT = key("fire_aspect");
    public static final ResourceKey<Enchantment> LOOTING = key("looting");
    public static final ResourceKey<Enchantment> SWEEPING_EDGE = key("sweeping_edge");
    public static final ResourceKey<Enchantment> EFFICIENCY = key("efficiency");
    public static final ResourceKey<Enchantment> SILK_TOUCH = key("silk_touch");
    public static final ResourceKey<Enchantment> UNBREAKING = key("unbreaking");
    public static final ResourceKey<Enchantment> FORTUNE = key("fortune");
    public static final ResourceKey<Enchantment> POWER = key("power");
    public static final ResourceKey<Enchantment> PUNCH = key("punch");
    public static final ResourceKey<Enchantment> FLAME = key("flame");
    public static final ResourceKey<Enchantment> INFINITY = key("infinity");
    public static final ResourceKey<Enchantment> LUCK_OF_THE_SEA = key("luck_of_the_sea");
    public static final ResourceKey<Enchantment> LURE = key("lure");
    public static final ResourceKey<Enchantment> LOYALTY = key("loyalty");
    public static final ResourceKey<Enchantment> IMPALING = key("impaling");
    public static final ResourceKey<Enchantment> RIPTIDE = key("riptide");
    public static final ResourceKey<Enchantment> CHANNELING = key("channeling");
    public static final ResourceKey<Enchantment> MULTISHOT = key("multishot");
    public static final ResourceKey<Enchantment> QUICK_CHARGE = key("quick_charge");
    public static final ResourceKey<Enchantment> PIERCING = key("piercing");
    public static final ResourceKey<Enchantment> DENSITY = key("density");
    public static final ResourceKey<Enchantment> BREACH = key("breach");
    public static final ResourceKey<Enchantment> WIND_BURST = key("wind_burst");
    public static final ResourceKey<Enchantment> MENDING = key("mending");
    public static final ResourceKey<Enchantment> VANISHING_CURSE = key("vanishing_curse");
    public static final ResourceKey<Enchantment> LUNGE = key("lunge");

    static {
        register(PROTECTION, 4);
        register(FIRE_PROTECTION, 4);
        register(FEATHER_FALLING, 4);
        register(BLAST_PROTECTION, 4);
        register(PROJECTILE_PROTECTION, 4);
        register(RESPIRATION, 3);
        register(AQUA_AFFINITY, 1);
        register(THORNS, 3);
        register(DEPTH_STRIDER, 3);
        register(FROST_WALKER, 2);
        register(BINDING_CURSE, 1);
        register(SOUL_SPEED, 3);
        register(SWIFT_SNEAK, 3);
        register(SHARPNESS, 5);
        register(SMITE, 5);
        register(BANE_OF_ARTHROPODS, 5);
        register(KNOCKBACK, 2);
        register(FIRE_ASPECT, 2);
        register(LOOTING, 3);
        register(SWEEPING_EDGE, 3);
        register(EFFICIENCY, 5);
        register(SILK_TOUCH, 1);
        register(UNBREAKING, 3);
        register(FORTUNE, 3);
        register(POWER, 5);
        register(PUNCH, 2);
        register(FLAME, 1);
        register(INFINITY, 1);
        register(LUCK_OF_THE_SEA, 3);
        register(LURE, 3);
        register(LOYALTY, 3);
        register(IMPALING, 5);
        register(RIPTIDE, 3);
        register(CHANNELING, 1);
        register(MULTISHOT, 1);
        register(QUICK_CHARGE, 3);
        register(PIERCING, 4);
        register(DENSITY, 5);
        register(BREACH, 4);
        register(WIND_BURST, 3);
        register(MENDING, 1);
        register(VANISHING_CURSE, 1);
        register(LUNGE, 3);
    }

    private Enchantments() {}

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(name));
    }

    private static void register(ResourceKey<Enchantment> key, int maxLevel) {
        Registry.register(BuiltInRegistries.registryOf(Registries.ENCHANTMENT), key, new Enchantment(maxLevel));
    }
}
