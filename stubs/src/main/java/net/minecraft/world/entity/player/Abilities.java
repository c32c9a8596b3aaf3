// Stand-in for Minecraft's class net.minecraft.world.entity.player.Abilities, written for this project.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

/** What a player may do: fly, build, take damage; and its flying and walking speeds. Saved as "abilities". */
public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
    private float flyingSpeed = 0.05F;
    private float walkingSpeed = 0.1F;

    public float getFlyingSpeed() {
        return flyingSpeed;
    }

    public void setFlyingSpeed(float speed) {
        this.flyingSpeed = speed;
    }

    public float getWalkingSpeed() {
        return walkingSpeed;
    }

    public void setWalkingSpeed(float speed) {
        this.walkingSpeed = speed;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("invulnerable", invulnerable);
        tag.putBoolean("flying", flying);
        tag.putBoolean("mayfly", mayfly);
        tag.putBoolean("instabuild", instabuild);
        tag.putBoolean("mayBuild", mayBuild);
        tag.putFloat("flySpeed", flyingSpeed);
        tag.putFloat("walkSpeed", walkingSpeed);
        return tag;
    }

    public void load(CompoundTag tag) {
        invulnerable = tag.getBooleanOr("invulnerable", false);
        flying = tag.getBooleanOr("flying", false);
        mayfly = tag.getBooleanOr("mayfly", false);
        instabuild = tag.getBooleanOr("instabuild", false);
        mayBuild = tag.getBooleanOr("mayBuild", true);
        flyingSpeed = tag.getFloatOr("flySpeed", 0.05F);
        walkingSpeed = tag.getFloatOr("walkSpeed", 0.1F);
    }
}
