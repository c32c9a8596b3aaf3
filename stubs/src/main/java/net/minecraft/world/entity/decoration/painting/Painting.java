// Stand-in for Minecraft's class net.minecraft.world.entity.decoration.painting.Painting, written for this project.
package net.minecraft.world.entity.decoration.painting;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A painting; its variant and facing stay in the save as loaded. */
public class Painting extends Entity {
    public Painting(EntityType<?> type, Level level) {
        super(type, level);
    }
}
