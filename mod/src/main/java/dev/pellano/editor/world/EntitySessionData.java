/*
 * Wraps an entity's NBT together with its vehicle's UUID string, empty when not riding, for
 * session storage; data unwraps it, or copies the whole tag when no wrapper key exists.
 */
package dev.pellano.editor.world;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

public final class EntitySessionData {
    private EntitySessionData() {}

    public static CompoundTag pack(CompoundTag nbt, Entity entity) {
        CompoundTag result = new CompoundTag();
        result.put("cad_entity_nbt", nbt.copy());
        result.putString("cad_entity_vehicle", entity.getVehicle() == null ? "" : entity.getVehicle().getStringUUID());
        return result;
    }

    public static CompoundTag data(CompoundTag session) {
        return session.getCompound("cad_entity_nbt").orElse(session).copy();
    }
}
