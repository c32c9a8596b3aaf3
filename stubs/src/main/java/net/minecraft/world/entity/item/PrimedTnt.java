// Stand-in for Minecraft's class net.minecraft.world.entity.item.PrimedTnt, written for this project.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Its own keys stay in the save as loaded. */
public class PrimedTnt extends Entity {
    public PrimedTnt(EntityType<?> type, Level level) {
        super(type, level);
    }
}
