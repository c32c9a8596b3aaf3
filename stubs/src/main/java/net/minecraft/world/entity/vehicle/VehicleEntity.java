// Stand-in for Minecraft's class net.minecraft.world.entity.vehicle.VehicleEntity, written for this project.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A rideable vehicle (minecarts, boats). */
public abstract class VehicleEntity extends Entity {
    protected VehicleEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
