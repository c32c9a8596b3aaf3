// Stand-in for Minecraft's class net.minecraft.world.entity.TamableAnimal, written for this project.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/** An animal that can be tamed: owner reference, tame and sitting. Saves Owner and Sitting. */
public abstract class TamableAnimal extends AgeableMob {
    private EntityReference<LivingEntity> owner;
    private boolean tame;
    private boolean orderedToSit;

    protected TamableAnimal(EntityType<?> type, Level level) {
        super(type, level);
    }

    public EntityReference<LivingEntity> getOwnerReference() { return owner; }
    public void setOwnerReference(EntityReference<LivingEntity> owner) { this.owner = owner; }
    public boolean isTame() { return tame; }
    /**
     * The applyTamingSideEffects argument is ignored in this stub; in Minecraft, passing true also
     * runs the taming side effects.
     */
    public void setTame(boolean tame, boolean applyTamingSideEffects) { this.tame = tame; }
    public boolean isOrderedToSit() { return orderedToSit; }
    public void setOrderedToSit(boolean sit) { orderedToSit = sit; }

    @Override
    protected void readData(CompoundTag tag) {
        super.readData(tag);
        var saved = tag.remove("Owner");
        owner = saved == null ? null : EntityReference.<LivingEntity>codec().parse(nbtOps(), saved).result().orElse(null);
        tame = owner != null;
        orderedToSit = takeBoolean(tag, "Sitting", false);
    }

    @Override
    protected void writeData(CompoundTag tag) {
        super.writeData(tag);
        if (owner != null) EntityReference.<LivingEntity>codec().encodeStart(nbtOps(), owner).result().ifPresent(t -> tag.put("Owner", t));
        tag.putBoolean("Sitting", orderedToSit);
    }
}
