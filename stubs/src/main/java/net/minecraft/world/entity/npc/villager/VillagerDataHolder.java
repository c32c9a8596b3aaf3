// Stand-in for Minecraft's interface net.minecraft.world.entity.npc.villager.VillagerDataHolder, written for this project.
package net.minecraft.world.entity.npc.villager;

public interface VillagerDataHolder {
    VillagerData getVillagerData();

    void setVillagerData(VillagerData data);
}
