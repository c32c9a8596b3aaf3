// Stand-in for Minecraft's class net.minecraft.world.level.storage.loot.LootTable, written for this project.
package net.minecraft.world.level.storage.loot;

/** A loot table, known by its registry id. */
public class LootTable {
    public static final com.mojang.serialization.Codec<net.minecraft.resources.ResourceKey<LootTable>> KEY_CODEC =
            net.minecraft.resources.ResourceKey.codec(net.minecraft.core.registries.Registries.LOOT_TABLE);
}
