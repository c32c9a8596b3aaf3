// Stand-in for Minecraft's class net.minecraft.world.entity.npc.villager.Villager, written for this project.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A villager: a trader with villager data. */
public class Villager extends AbstractVillager implements VillagerDataHolder {
    private VillagerData data = VillagerData.DEFAULT;

    public Villager(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public VillagerData getVillagerData() { return data; }

    /**
     * This only stores the data; Minecraft's Villager also drops its trade offers when the
     * profession changes.
     */
    @Override
    public void setVillagerData(VillagerData data) { this.data = data; }

    @Override
    protected void readData(CompoundTag tag) {
        super.readData(tag);
        data = VillagerData.read(tag, nbtOps());
    }

    @Override
    protected void writeData(CompoundTag tag) {
        super.writeData(tag);
        VillagerData.write(tag, nbtOps(), data);
    }
}
