// Stand-in for Minecraft's class net.minecraft.world.entity.npc.villager.VillagerProfession, written for this project.
package net.minecraft.world.entity.npc.villager;

/** A villager profession, known by its registry id. */
public class VillagerProfession {
}
