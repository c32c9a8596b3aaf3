// Stand-in for Minecraft's class net.minecraft.world.level.block.entity.BlockEntity, written for this project.
package net.minecraft.world.level.block.entity;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Data attached to one block. The saved keys are kept as a CompoundTag; subclasses read the few typed
 * values they expose from it (loadAdditional) and write them back (saveAdditional).
 */
public class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;
    protected boolean remove;
    protected CompoundTag data = new CompoundTag();
    private CompoundTag components = new CompoundTag();

    /**
     * Minecraft's constructor throws IllegalStateException when the type does not accept the
     * state; this one stores any state unchecked.
     */
    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public boolean hasLevel() {
        return level != null;
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        remove = true;
    }

    public void clearRemoved() {
        remove = false;
    }

    /**
     * Minecraft also updates neighbouring comparator output when the block state is not air; this
     * stub only reports the change to the level.
     */
    public void setChanged() {
        if (level != null) level.blockEntityChanged(worldPosition);
    }

    public boolean onlyOpCanSetNbt() {
        return type.onlyOpCanSetNbt();
    }

    public boolean isValidBlockState(BlockState state) {
        return type.isValid(state);
    }

    /** Reads this entity's own keys from in (data keeps them all); subclasses pick up their typed values. */
    protected void loadAdditional(ValueInput in) {
    }

    /** Writes this entity's own keys to out; subclasses write their typed values after the kept data. */
    protected void saveAdditional(ValueOutput out) {
        CompoundTag target = out.asTag();
        for (String key : data.keySet()) target.put(key, data.get(key).copy());
    }

    private void loadFrom(ValueInput in, boolean withComponents) {
        CompoundTag tag = in.asTag();
        tag.remove("id");
        tag.remove("x");
        tag.remove("y");
        tag.remove("z");
        CompoundTag comps = tag.getCompound("components").orElse(null);
        tag.remove("components");
        if (withComponents) components = comps == null ? new CompoundTag() : comps;
        data = tag;
        loadAdditional(in);
    }

    public final void loadWithComponents(ValueInput in) {
        loadFrom(in, true);
    }

    public final void loadCustomOnly(ValueInput in) {
        loadFrom(in, false);
    }

    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider lookup) {
        loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, lookup, tag));
    }

    public final void loadCustomOnly(CompoundTag tag, HolderLookup.Provider lookup) {
        loadCustomOnly(TagValueInput.create(ProblemReporter.DISCARDING, lookup, tag));
    }

    public final void saveCustomOnly(ValueOutput out) {
        saveAdditional(out);
    }

    public final void saveWithoutMetadata(ValueOutput out) {
        saveAdditional(out);
        if (!components.isEmpty()) out.asTag().put("components", components.copy());
    }

    public final void saveWithId(ValueOutput out) {
        saveWithoutMetadata(out);
        out.putString("id", BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type).toString());
    }

    public final void saveWithFullMetadata(ValueOutput out) {
        saveWithId(out);
        out.putInt("x", worldPosition.getX());
        out.putInt("y", worldPosition.getY());
        out.putInt("z", worldPosition.getZ());
    }

    public final CompoundTag saveCustomOnly(HolderLookup.Provider lookup) {
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, lookup);
        saveCustomOnly(out);
        return out.buildResult();
    }

    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider lookup) {
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, lookup);
        saveWithoutMetadata(out);
        return out.buildResult();
    }

    public final CompoundTag saveWithId(HolderLookup.Provider lookup) {
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, lookup);
        saveWithId(out);
        return out.buildResult();
    }

    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider lookup) {
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, lookup);
        saveWithFullMetadata(out);
        return out.buildResult();
    }

    /** The components kept with this block entity (decoded from its saved "components" on each call). */
    public DataComponentMap components() {
        DataComponentPatch patch = DataComponentPatch.CODEC.parse(NbtOps.INSTANCE, components).result().orElse(DataComponentPatch.EMPTY);
        DataComponentMap.Builder builder = DataComponentMap.builder();
        for (var entry : patch.entrySet()) entry.getValue().ifPresent(v -> put(builder, entry.getKey(), v));
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void put(DataComponentMap.Builder builder, net.minecraft.core.component.DataComponentType<T> type, Object value) {
        builder.set(type, (T) value);
    }

    public List<TypedDataComponent<?>> collectComponents() {
        List<TypedDataComponent<?>> list = new java.util.ArrayList<>();
        for (TypedDataComponent<?> component : components()) list.add(component);
        return list;
    }

    @Override
    public String toString() {
        return "BlockEntity{" + type + " at " + worldPosition + "}";
    }
}
