// Stand-in for Minecraft's enum net.minecraft.world.effect.MobEffectCategory, written for this project.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL, HARMFUL, NEUTRAL
}
