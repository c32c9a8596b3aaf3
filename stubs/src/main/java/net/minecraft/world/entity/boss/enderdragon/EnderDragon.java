// Stand-in for Minecraft's class net.minecraft.world.entity.boss.enderdragon.EnderDragon, written for this project.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** The ender dragon and its body parts. */
public class EnderDragon extends Mob {
    private final EnderDragonPart[] parts;

    public EnderDragon(EntityType<?> type, Level level) {
        super(type, level);
        // Minecraft gives each part a width and height as well, while these stub parts carry only
        // a name.
        parts = new EnderDragonPart[] {new EnderDragonPart(this, "head"), new EnderDragonPart(this, "neck"), new EnderDragonPart(this, "body"),
                new EnderDragonPart(this, "tail"), new EnderDragonPart(this, "tail"), new EnderDragonPart(this, "tail"),
                new EnderDragonPart(this, "wing"), new EnderDragonPart(this, "wing")};
    }

    public EnderDragonPart[] getSubEntities() { return parts; }
}
