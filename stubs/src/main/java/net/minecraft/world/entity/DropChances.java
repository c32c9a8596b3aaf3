// Stand-in for Minecraft's record net.minecraft.world.entity.DropChances, written for this project.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

/** Per-slot chance that a mob drops its equipment; 0.085 unless set. Above 1 means a guaranteed drop. */
public record DropChances(Map<EquipmentSlot, Float> byEquipment) {
    public static final float DEFAULT_EQUIPMENT_DROP_CHANCE = 0.085F;
    public static final float PRESERVE_ITEM_DROP_CHANCE = 2.0F;

    public static DropChances defaults() { return new DropChances(new EnumMap<>(EquipmentSlot.class)); }

    public float byEquipment(EquipmentSlot slot) { return byEquipment.getOrDefault(slot, DEFAULT_EQUIPMENT_DROP_CHANCE); }

    public boolean isPreserved(EquipmentSlot slot) { return byEquipment(slot) > 1.0F; }
}
