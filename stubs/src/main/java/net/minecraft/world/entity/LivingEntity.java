// Stand-in for Minecraft's class net.minecraft.world.entity.LivingEntity, written for this project.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** An entity with health; alive while not removed and health is above zero. */
public abstract class LivingEntity extends Entity {
    private float health = getMaxHealth();

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(getMaxHealth(), health));
    }

    public float getMaxHealth() {
        return 20.0F;
    }

    public boolean isDeadOrDying() {
        return health <= 0;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0;
    }
}
