// Stand-in for Minecraft's class net.minecraft.world.entity.vehicle.minecart.AbstractMinecartContainer, written for this project.
package net.minecraft.world.entity.vehicle.minecart;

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

/** A minecart with slots (chest: 27, hopper: 5). Saves Items, or LootTable while one is unresolved. */
public class AbstractMinecartContainer extends AbstractMinecart implements ContainerEntity {
    private final List<ItemStack> items;
    private ResourceKey<LootTable> lootTable;

    /**
     * The game's class is abstract, its size set by each subclass; this one takes any size.
     */
    public AbstractMinecartContainer(EntityType<?> type, Level level, int size) {
        super(type, level);
        items = new ArrayList<>(Collections.nCopies(size, ItemStack.EMPTY));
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
        // Items is read even with a LootTable loaded, which the game skips; LootTableSeed is
        // ignored.
        ContainerEntity.readItems(tag, items, nbtOps());
    }

    @Override
    protected void writeData(CompoundTag tag) {
        super.writeData(tag);
        if (lootTable != null) tag.putString("LootTable", lootTable.identifier().toString());
        else ContainerEntity.writeItems(tag, items, nbtOps());
    }
}
