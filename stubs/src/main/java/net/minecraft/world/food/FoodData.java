// Stand-in for Minecraft's class net.minecraft.world.food.FoodData, written for this project.
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;

/** A player's hunger: food level (0..20), saturation, exhaustion and the tick timer. Nothing ticks here. */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;
    private int tickTimer;

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int level) {
        this.foodLevel = level;
    }

    public float getSaturationLevel() {
        return saturationLevel;
    }

    public void setSaturation(float saturation) {
        this.saturationLevel = saturation;
    }

    public float getExhaustionLevel() {
        return exhaustionLevel;
    }

    public void setExhaustion(float exhaustion) {
        this.exhaustionLevel = exhaustion;
    }

    /** Reads the food keys, removing them from the tag. */
    public void readAdditionalSaveData(CompoundTag tag) {
        foodLevel = tag.getIntOr("foodLevel", 20);
        tickTimer = tag.getIntOr("foodTickTimer", 0);
        saturationLevel = tag.getFloatOr("foodSaturationLevel", 5.0F);
        exhaustionLevel = tag.getFloatOr("foodExhaustionLevel", 0.0F);
        for (String key : new String[] {"foodLevel", "foodTickTimer", "foodSaturationLevel", "foodExhaustionLevel"}) tag.remove(key);
    }

    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("foodLevel", foodLevel);
        tag.putInt("foodTickTimer", tickTimer);
        tag.putFloat("foodSaturationLevel", saturationLevel);
        tag.putFloat("foodExhaustionLevel", exhaustionLevel);
    }
}
