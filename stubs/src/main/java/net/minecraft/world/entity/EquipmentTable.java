// Stand-in for Minecraft's record net.minecraft.world.entity.EquipmentTable, written for this project.
package net.minecraft.world.entity;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

/** A loot table to equip a spawned mob from, and per-slot drop chances. */
public record EquipmentTable(ResourceKey<LootTable> lootTable, Map<EquipmentSlot, Float> slotDropChances) {
    /** One chance for every slot (a float), or a map from slot name to chance. */
    public static final Codec<Map<EquipmentSlot, Float>> DROP_CHANCES_CODEC = Codec.either(Codec.FLOAT, Codec.unboundedMap(EquipmentSlot.CODEC, Codec.FLOAT))
            .xmap(either -> either.map(EquipmentTable::allSlots, map -> map), Either::right);
    public static final Codec<EquipmentTable> CODEC = RecordCodecBuilder.create(i -> i.group(
            LootTable.KEY_CODEC.fieldOf("loot_table").forGetter(EquipmentTable::lootTable),
            DROP_CHANCES_CODEC.optionalFieldOf("slot_drop_chances", Map.of()).forGetter(EquipmentTable::slotDropChances)
    ).apply(i, EquipmentTable::new));

    private static Map<EquipmentSlot, Float> allSlots(float chance) {
        Map<EquipmentSlot, Float> map = new EnumMap<>(EquipmentSlot.class);
        for (EquipmentSlot slot : EquipmentSlot.values()) map.put(slot, chance);
        return map;
    }
}
