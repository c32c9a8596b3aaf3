// Stand-in for Minecraft's class net.minecraft.world.entity.boss.enderdragon.EnderDragonPart, written for this project.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** One named part of a dragon; it belongs to its parent and is never saved on its own. */
public class EnderDragonPart extends Entity {
    public final EnderDragon parentMob;
    public final String name;

    public EnderDragonPart(EnderDragon parent, String name) {
        super(parent.getType(), parent.level());
        this.parentMob = parent;
        this.name = name;
    }
}
