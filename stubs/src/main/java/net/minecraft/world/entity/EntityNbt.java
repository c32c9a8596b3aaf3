// Part of the stand-in for Minecraft's entities, written for this project: moves an entity's NBT
// between its CompoundTag form and the ValueInput/ValueOutput save views.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

final class EntityNbt {
    private EntityNbt() {}

    static CompoundTag read(ValueInput input) {
        return input.asTag();
    }

    static void write(ValueOutput output, CompoundTag tag) {
        CompoundTag target = output.asTag();
        for (String key : tag.keySet()) target.put(key, tag.get(key).copy());
    }
}
