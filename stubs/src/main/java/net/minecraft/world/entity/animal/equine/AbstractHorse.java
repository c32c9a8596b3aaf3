// Stand-in for Minecraft's class net.minecraft.world.entity.animal.equine.AbstractHorse, written for this project.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** A horse-like animal: tame flag, temper and owner. Saves Tame, Temper and Owner. */
public abstract class AbstractHorse extends AgeableMob {
    private boolean tamed;
    private int temper;
    private EntityReference<LivingEntity> owner;

    protected AbstractHorse(EntityType<?> type, Level level) {
        super(type, level);
    }

    public boolean isTamed() { return tamed; }
    public void setTamed(boolean tamed) { this.tamed = tamed; }
    public int getTemper() { return temper; }
    public void setTemper(int temper) { this.temper = temper; }
    public EntityReference<LivingEntity> getOwnerReference() { return owner; }
    public void setOwner(EntityReference<LivingEntity> owner) { this.owner = owner; }

    /** Inventory slots: saddle and armor, plus any chest. */
    public int getInventorySize() { return 1; }

    @Override
    public boolean canUseSlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.SADDLE || slot == EquipmentSlot.BODY || super.canUseSlot(slot) && slot.getType() == EquipmentSlot.Type.HAND;
    }

    @Override
    protected void readData(CompoundTag tag) {
        super.readData(tag);
        tamed = takeBoolean(tag, "Tame", false);
        temper = takeInt(tag, "Temper", 0);
        var saved = tag.remove("Owner");
        owner = saved == null ? null : EntityReference.<LivingEntity>codec().parse(nbtOps(), saved).result().orElse(null);
    }

    @Override
    protected void writeData(CompoundTag tag) {
        super.writeData(tag);
        tag.putBoolean("Tame", tamed);
        tag.putInt("Temper", temper);
        if (owner != null) EntityReference.<LivingEntity>codec().encodeStart(nbtOps(), owner).result().ifPresent(t -> tag.put("Owner", t));
    }
}
