// Stand-in for Minecraft's class net.minecraft.world.entity.Interaction, written for this project.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** Its own keys stay in the save as loaded. */
public class Interaction extends Entity {
    public Interaction(EntityType<?> type, Level level) {
        super(type, level);
    }
}
