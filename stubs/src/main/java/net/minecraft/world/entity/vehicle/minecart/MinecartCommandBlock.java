// Stand-in for Minecraft's class net.minecraft.world.entity.vehicle.minecart.MinecartCommandBlock, written for this project.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A command block minecart; Command and LastOutput stay in the save as loaded. */
public class MinecartCommandBlock extends AbstractMinecart {
    public MinecartCommandBlock(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public int getDefaultDisplayOffset() { return 6; }
}
