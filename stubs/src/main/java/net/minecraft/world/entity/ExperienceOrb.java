// Stand-in for Minecraft's class net.minecraft.world.entity.ExperienceOrb, written for this project.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** Its own keys stay in the save as loaded. */
public class ExperienceOrb extends Entity {
    public ExperienceOrb(EntityType<?> type, Level level) {
        super(type, level);
    }
}
