// Stand-in for Minecraft's class net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity, written for this project.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.loot.LootTable;

/** A container that may still carry an unrolled loot table ("LootTable", "LootTableSeed"). */
public class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
    private ResourceKey<LootTable> lootTable;
    private long lootTableSeed;

    /**
     * Public and given a slot count here; Minecraft's constructor is protected and takes no size.
     */
    public RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
        super(type, pos, state, size);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        lootTable = in.read("LootTable", LootTable.KEY_CODEC).orElse(null);
        lootTableSeed = in.getLongOr("LootTableSeed", 0L);
    }

    public ResourceKey<LootTable> getLootTable() {
        return lootTable;
    }

    public void setLootTable(ResourceKey<LootTable> lootTable) {
        this.lootTable = lootTable;
        if (lootTable == null) { data.remove("LootTable"); data.remove("LootTableSeed"); }
        else data.putString("LootTable", lootTable.identifier().toString());
    }

    public long getLootTableSeed() {
        return lootTableSeed;
    }
}
