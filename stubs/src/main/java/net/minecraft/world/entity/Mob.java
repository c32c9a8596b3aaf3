// Stand-in for Minecraft's class net.minecraft.world.entity.Mob, written for this project.
package net.minecraft.world.entity;

import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootTable;

/** A living entity with AI flags and equipment drop chances. Saves LeftHanded, CanPickUpLoot, NoAI, PersistenceRequired, drop_chances. */
public abstract class Mob extends LivingEntity implements Leashable {
    private LeashData leashData;
    private boolean leftHanded, canPickUpLoot, noAi, persistenceRequired;
    private DropChances dropChances = DropChances.defaults();

    protected Mob(EntityType<?> type, Level level) {
        super(type, level);
    }

    public boolean isLeftHanded() { return leftHanded; }
    public void setLeftHanded(boolean leftHanded) { this.leftHanded = leftHanded; }
    public boolean canPickUpLoot() { return canPickUpLoot; }
    public void setCanPickUpLoot(boolean canPickUpLoot) { this.canPickUpLoot = canPickUpLoot; }
    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public void setPersistenceRequired() { persistenceRequired = true; }
    @Override
    public LeashData getLeashData() { return leashData; }
    public DropChances getDropChances() { return dropChances; }
    /**
     * This changes the map inside the current DropChances in place, so a DropChances taken earlier
     * from getDropChances sees the change; Minecraft's Mob instead swaps in a new DropChances.
     */
    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.byEquipment().put(slot, chance); }
    public void setGuaranteedDrop(EquipmentSlot slot) { setDropChance(slot, DropChances.PRESERVE_ITEM_DROP_CHANCE); }

    /** The type's default death loot table, "entities/<type path>". */
    public Optional<ResourceKey<LootTable>> getLootTable() {
        // The stub always derives the table from the entity type and never reads or saves
        // DeathLootTable, unlike Minecraft's Mob, where a saved DeathLootTable overrides this
        // default.
        var id = BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        return id == null ? Optional.empty() : Optional.of(ResourceKey.create(Registries.LOOT_TABLE, id.withPrefix("entities/")));
    }

    @Override
    protected void readData(CompoundTag tag) {
        super.readData(tag);
        leftHanded = takeBoolean(tag, "LeftHanded", false);
        canPickUpLoot = takeBoolean(tag, "CanPickUpLoot", false);
        noAi = takeBoolean(tag, "NoAI", false);
        persistenceRequired = takeBoolean(tag, "PersistenceRequired", false);
        var leash = tag.remove("leash");
        leashData = leash == null ? null : LeashData.CODEC.parse(nbtOps(), leash).result().orElse(null);
        dropChances = DropChances.defaults();
        if (tag.remove("drop_chances") instanceof CompoundTag chances) for (EquipmentSlot slot : EquipmentSlot.values())
            if (chances.get(slot.getSerializedName()) instanceof NumericTag n) dropChances.byEquipment().put(slot, n.floatValue());
    }

    @Override
    protected void writeData(CompoundTag tag) {
        super.writeData(tag);
        tag.putBoolean("LeftHanded", leftHanded);
        tag.putBoolean("CanPickUpLoot", canPickUpLoot);
        if (noAi) tag.putBoolean("NoAI", true);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        CompoundTag chances = new CompoundTag();
        for (Map.Entry<EquipmentSlot, Float> e : dropChances.byEquipment().entrySet())
            if (e.getValue() != DropChances.DEFAULT_EQUIPMENT_DROP_CHANCE) chances.putFloat(e.getKey().getSerializedName(), e.getValue());
        if (!chances.isEmpty()) tag.put("drop_chances", chances);
        if (leashData != null) LeashData.CODEC.encodeStart(nbtOps(), leashData).result().ifPresent(t -> tag.put("leash", t));
    }
}
