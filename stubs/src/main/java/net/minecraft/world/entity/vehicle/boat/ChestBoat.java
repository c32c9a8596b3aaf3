// Stand-in for Minecraft's class net.minecraft.world.entity.vehicle.boat.ChestBoat, written for this project.
package net.minecraft.world.entity.vehicle.boat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootTable;

/** A boat with 27 slots. Saves Items, or LootTable while one is unresolved. */
public class ChestBoat extends AbstractBoat implements ContainerEntity {
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(27, ItemStack.EMPTY));
    private ResourceKey<LootTable> lootTable;

    public ChestBoat(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override public int getContainerSize() { return items.size(); }
    @Override public ResourceKey<LootTable> getContainerLootTable() { return lootTable; }
    @Override public List<ItemStack> getItemStacks() { return items; }

    @Override
    protected void readData(CompoundTag tag) {
        super.readData(tag);
        Identifier loot = Identifier.tryParse(tag.getStringOr("LootTable", ""));
        lootTable = tag.contains("LootTable") && loot != null ? ResourceKey.create(Registries.LOOT_TABLE, loot) : null;
        if (lootTable != null) tag.remove("LootTable");
        // Items is read even after a LootTable was loaded, unlike the game, which then leaves
        // Items unread; LootTableSeed is neither read nor written here, though the game saves it
        // with the table.
        ContainerEntity.readItems(tag, items, nbtOps());
    }

    @Override
    protected void writeData(CompoundTag tag) {
        super.writeData(tag);
        if (lootTable != null) tag.putString("LootTable", lootTable.identifier().toString());
        else ContainerEntity.writeItems(tag, items, nbtOps());
    }
}
