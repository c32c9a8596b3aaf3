// Stand-in for Minecraft's class net.minecraft.world.entity.monster.EnderMan, written for this project.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** An enderman; its carried block stays in the save as loaded. */
public class EnderMan extends Mob {
    public EnderMan(EntityType<?> type, Level level) {
        super(type, level);
    }
}
