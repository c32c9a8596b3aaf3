// Stand-in for Minecraft's class net.minecraft.world.damagesource.DamageSources, written for this project.
package net.minecraft.world.damagesource;

/** The damage sources of a level. */
public class DamageSources {
    private final DamageSource generic = new DamageSource("generic");

    public DamageSource generic() {
        return generic;
    }
}
