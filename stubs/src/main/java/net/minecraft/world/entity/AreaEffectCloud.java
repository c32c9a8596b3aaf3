// Stand-in for Minecraft's class net.minecraft.world.entity.AreaEffectCloud, written for this project.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/** A lingering cloud: Radius (0 to 32) is saved; its other keys stay as loaded. */
public class AreaEffectCloud extends Entity {
    public static final float MAX_RADIUS = 32.0F;
    private float radius = 3.0F;

    public AreaEffectCloud(EntityType<?> type, Level level) {
        super(type, level);
    }

    public float getRadius() { return radius; }
    public void setRadius(float radius) { this.radius = Math.max(0.0F, Math.min(MAX_RADIUS, radius)); }

    @Override
    protected void readData(CompoundTag tag) {
        super.readData(tag);
        setRadius(takeFloat(tag, "Radius", radius));
    }

    @Override
    protected void writeData(CompoundTag tag) {
        super.writeData(tag);
        tag.putFloat("Radius", radius);
    }
}
