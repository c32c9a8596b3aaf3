// Stand-in for Minecraft's class net.minecraft.world.level.storage.loot.LootTable, written for this project.
package net.minecraft.world.level.storage.loot;

/** A loot table, known by its registry id. */
public class LootTable {
}
