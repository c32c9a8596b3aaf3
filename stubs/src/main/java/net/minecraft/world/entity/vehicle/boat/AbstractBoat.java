// Stand-in for Minecraft's class net.minecraft.world.entity.vehicle.boat.AbstractBoat, written for this project.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.level.Level;

/** A boat; its own keys stay in the save as loaded. */
public abstract class AbstractBoat extends VehicleEntity {
    protected AbstractBoat(EntityType<?> type, Level level) {
        super(type, level);
    }
}
