// Stand-in for Minecraft's class net.minecraft.world.item.alchemy.Potions, written for this project.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/** The vanilla potions, registered in BuiltInRegistries.POTION. */
public final class Potions {
    public static final Holder<Potion> WATER = register("water", new Potion("water"));
    public static final Holder<Potion> MUNDANE = register("mundane", new Potion("mundane"));
    public static final Holder<Potion> THICK = register("thick", new Potion("thick"));
    public static final Holder<Potion> AWKWARD = register("awkward", new Potion("awkward"));
    public static final Holder<Potion> NIGHT_VISION = register("night_vision", new Potion("night_vision", new MobEffectInstance(MobEffects.NIGHT_VISION, 3600, 0)));
    /**
     * Each potion here is named with its full registry id, so the long_ and strong_ variants get
     * names of their own. In Minecraft the variants share the base potion's name
     * (long_night_vision is named night_vision), and that name keys their translations.
     */
    public static final Holder<Potion> LONG_NIGHT_VISION = register("long_night_vision", new Potion("long_night_vision", new MobEffectInstance(MobEffects.NIGHT_VISION, 9600, 0)));
    public static final Holder<Potion> INVISIBILITY = register("invisibility", new Potion("invisibility", new MobEffectInstance(MobEffects.INVISIBILITY, 3600, 0)));
    public static final Holder<Potion> LONG_INVISIBILITY = register("long_invisibility", new Potion("long_invisibility", new MobEffectInstance(MobEffects.INVISIBILITY, 9600, 0)));
    public static final Holder<Potion> LEAPING = register("leaping", new Potion("leaping", new MobEffectInstance(MobEffects.JUMP_BOOST, 3600, 0)));
    public static final Holder<Potion> LONG_LEAPING = register("long_leaping", new Potion("long_leaping", new MobEffectInstance(MobEffects.JUMP_BOOST, 9600, 0)));
    public static final Holder<Potion> STRONG_LEAPING = register("strong_leaping", new Potion("strong_leaping", new MobEffectInstance(MobEffects.JUMP_BOOST, 1800, 1)));
    public static final Holder<Potion> FIRE_RESISTANCE = register("fire_resistance", new Potion("fire_resistance", new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 3600, 0)));
    public static final Holder<Potion> LONG_FIRE_RESISTANCE = register("long_fire_resistance", new Potion("long_fire_resistance", new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 9600, 0)));
    public static final Holder<Potion> SWIFTNESS = register("swiftness", new Potion("swiftness", new MobEffectInstance(MobEffects.SPEED, 3600, 0)));
    public static final Holder<Potion> LONG_SWIFTNESS = register("long_swiftness", new Potion("long_swiftness", new MobEffectInstance(MobEffects.SPEED, 9600, 0)));
    public static final Holder<Potion> STRONG_SWIFTNESS = register("strong_swiftness", new Potion("strong_swiftness", new MobEffectInstance(MobEffects.SPEED, 1800, 1)));
    public static final Holder<Potion> SLOWNESS = register("slowness", new Potion("slowness", new MobEffectInstance(MobEffects.SLOWNESS, 1800, 0)));
    public static final Holder<Potion> LONG_SLOWNESS = register("long_slowness", new Potion("long_slowness", new MobEffectInstance(MobEffects.SLOWNESS, 4800, 0)));
    public static final Holder<Potion> STRONG_SLOWNESS = register("strong_slowness", new Potion("strong_slowness", new MobEffectInstance(MobEffects.SLOWNESS, 400, 3)));
    /**
     * Minecraft registers turtle_master, long_turtle_master and strong_turtle_master between the
     * slowness and water breathing potions. This stub registers none of them.
     */
    public static final Holder<Potion> WATER_BREATHING = register("water_breathing", new Potion("water_breathing", new MobEffectInstance(MobEffects.WATER_BREATHING, 3600, 0)));
    public static final Holder<Potion> LONG_WATER_BREATHING = register("long_water_breathing", new Potion("long_water_breathing", new MobEffectInstance(MobEffects.WATER_BREATHING, 9600, 0)));
    public static final Holder<Potion> HEALING = register("healing", new Potion("healing", new MobEffectInstance(MobEffects.INSTANT_HEALTH, 1, 0)));
    public static final Holder<Potion> STRONG_HEALING = register("strong_healing", new Potion("strong_healing", new MobEffectInstance(MobEffects.INSTANT_HEALTH, 1, 1)));
    public static final Holder<Potion> HARMING = register("harming", new Potion("harming", new MobEffectInstance(MobEffects.INSTANT_DAMAGE, 1, 0)));
    public static final Holder<Potion> STRONG_HARMING = register("strong_harming", new Potion("strong_harming", new MobEffectInstance(MobEffects.INSTANT_DAMAGE, 1, 1)));
    public static final Holder<Potion> POISON = register("poison", new Potion("poison", new MobEffectInstance(MobEffects.POISON, 900, 0)));
    public static final Holder<Potion> LONG_POISON = register("long_poison", new Potion("long_poison", new MobEffectInstance(MobEffects.POISON, 1800, 0)));
    public static final Holder<Potion> STRONG_POISON = register("strong_poison", new Potion("strong_poison", new MobEffectInstance(MobEffects.POISON, 432, 1)));
    public static final Holder<Potion> REGENERATION = register("regeneration", new Potion("regeneration", new MobEffectInstance(MobEffects.REGENERATION, 900, 0)));
    public static final Holder<Potion> LONG_REGENERATION = register("long_regeneration", new Potion("long_regeneration", new MobEffectInstance(MobEffects.REGENERATION, 1800, 0)));
    public static final Holder<Potion> STRONG_REGENERATION = register("strong_regeneration", new Potion("strong_regeneration", new MobEffectInstance(MobEffects.REGENERATION, 450, 1)));
    public static final Holder<Potion> STRENGTH = register("strength", new Potion("strength", new MobEffectInstance(MobEffects.STRENGTH, 3600, 0)));
    public static final Holder<Potion> LONG_STRENGTH = register("long_strength", new Potion("long_strength", new MobEffectInstance(MobEffects.STRENGTH, 9600, 0)));
    public static final Holder<Potion> STRONG_STRENGTH = register("strong_strength", new Potion("strong_strength", new MobEffectInstance(MobEffects.STRENGTH, 1800, 1)));
    public static final Holder<Potion> WEAKNESS = register("weakness", new Potion("weakness", new MobEffectInstance(MobEffects.WEAKNESS, 1800, 0)));
    public static final Holder<Potion> LONG_WEAKNESS = register("long_weakness", new Potion("long_weakness", new MobEffectInstance(MobEffects.WEAKNESS, 4800, 0)));
    public static final Holder<Potion> LUCK = register("luck", new Potion("luck", new MobEffectInstance(MobEffects.LUCK, 6000, 0)));
    public static final Holder<Potion> SLOW_FALLING = register("slow_falling", new Potion("slow_falling", new MobEffectInstance(MobEffects.SLOW_FALLING, 1800, 0)));
    public static final Holder<Potion> LONG_SLOW_FALLING = register("long_slow_falling", new Potion("long_slow_falling", new MobEffectInstance(MobEffects.SLOW_FALLING, 4800, 0)));
    public static final Holder<Potion> WIND_CHARGED = register("wind_charged", new Potion("wind_charged", new MobEffectInstance(MobEffects.WIND_CHARGED, 3600, 0)));
    public static final Holder<Potion> WEAVING = register("weaving", new Potion("weaving", new MobEffectInstance(MobEffects.WEAVING, 3600, 0)));
    public static final Holder<Potion> OOZING = register("oozing", new Potion("oozing", new MobEffectInstance(MobEffects.OOZING, 3600, 0)));
    public static final Holder<Potion> INFESTED = register("infested", new Potion("infested", new MobEffectInstance(MobEffects.INFESTED, 3600, 0)));

    private Potions() {}

    private static Holder<Potion> register(String name, Potion potion) {
        return BuiltInRegistries.POTION.wrapAsHolder(Registry.register(BuiltInRegistries.POTION, name, potion));
    }
}
