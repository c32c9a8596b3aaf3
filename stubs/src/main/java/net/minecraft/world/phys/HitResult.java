// Stand-in for Minecraft's class net.minecraft.world.phys.HitResult, written for this project.
package net.minecraft.world.phys;

/** What the crosshair points at: a location and its kind. */
public abstract class HitResult {
    /** The kind of hit. */
    public enum Type { MISS, BLOCK, ENTITY }

    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }

    public abstract Type getType();
}
