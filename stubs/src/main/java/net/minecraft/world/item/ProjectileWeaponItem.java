// Stand-in for Minecraft's class net.minecraft.world.item.ProjectileWeaponItem, written for this project.
package net.minecraft.world.item;

/** A bow or crossbow. */
public class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Properties properties) {
        super(properties);
    }

    public int getDefaultProjectileRange() {
        return 15;
    }
}
