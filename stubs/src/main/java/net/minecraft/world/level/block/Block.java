// Stand-in for Minecraft's class net.minecraft.world.level.block.Block, written for this project
// (minimal: a registered block kind; block states are added by the world stand-ins).
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.core.BlockPos;
import java.util.List;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;

    private final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;

    public Block() {
        this(new Property<?>[0]);
    }

    /** A block with these state properties; the default state has each at its first value (false for booleans). */
    protected Block(Property<?>... properties) {
        this.stateDefinition = new StateDefinition<>(this, List.of(properties));
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public final BlockState defaultBlockState() {
        if (defaultState == null) defaultState = stateDefinition.any();
        return defaultState;
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    /** A new block entity for this block, or null when the block keeps none. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        BlockEntityType<?> type = BlockEntityType.forBlock(this);
        return type == null ? null : type.create(pos, state);
    }

    public Item asItem() {
        var id = BuiltInRegistries.BLOCK.getKey(this);
        if (id == null) return Items.AIR;
        Item item = BuiltInRegistries.ITEM.getValue(id);
        return item == null ? Items.AIR : item;
    }

    public String getDescriptionId() {
        var id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    @Override
    public String toString() {
        var id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id == null ? "unregistered" : id) + "}";
    }
}
