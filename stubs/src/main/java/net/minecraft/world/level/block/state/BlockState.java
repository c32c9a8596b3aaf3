// Stand-in for Minecraft's class net.minecraft.world.level.block.state.BlockState, written for this project.
package net.minecraft.world.level.block.state;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;

/** A block with one value for each of its properties. Immutable; equal when block and values match. */
public final class BlockState {
    /** Saved as {Name:"ns:id", Properties:{name:"value",...}}; unknown properties or values are errors. */
    public static final Codec<BlockState> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(BlockState state, DynamicOps<T> ops, T prefix) {
            Map<T, T> map = new LinkedHashMap<>();
            map.put(ops.createString("Name"), ops.createString(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString()));
            if (!state.values.isEmpty()) {
                Map<T, T> props = new LinkedHashMap<>();
                for (Property<?> property : state.values.keySet()) props.put(ops.createString(property.getName()), ops.createString(state.valueName(property)));
                map.put(ops.createString("Properties"), ops.createMap(props));
            }
            return ops.mergeToMap(prefix, map);
        }

        @Override
        public <T> DataResult<Pair<BlockState, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                T nameValue = map.get("Name");
                if (nameValue == null) return DataResult.error(() -> "No key Name in block state");
                return ops.getStringValue(nameValue).flatMap(name -> {
                    Identifier id = Identifier.tryParse(name);
                    Block block = id == null ? null : BuiltInRegistries.BLOCK.getValue(id);
                    if (block == null || (block == Blocks.AIR && !id.getPath().equals("air"))) return DataResult.error(() -> "Unknown block: " + name);
                    BlockState state = block.defaultBlockState();
                    T props = map.get("Properties");
                    if (props != null) {
                        var entries = ops.getMapValues(props);
                        if (entries.error().isPresent()) return DataResult.error(() -> "Block state properties are not a map");
                        for (Pair<T, T> entry : entries.getOrThrow().toList()) {
                            String key = ops.getStringValue(entry.getFirst()).result().orElse("");
                            String text = ops.getStringValue(entry.getSecond()).result().orElse(null);
                            Property<?> property = block.getStateDefinition().getProperty(key);
                            if (property == null || text == null) return DataResult.error(() -> "Unknown property " + key + " for " + name);
                            Optional<BlockState> next = state.withText(property, text);
                            if (next.isEmpty()) return DataResult.error(() -> "Invalid value " + text + " for property " + key);
                            state = next.get();
                        }
                    }
                    return DataResult.success(Pair.of(state, ops.empty()));
                });
            });
        }

        @Override
        public String toString() {
            return "BlockState.CODEC";
        }
    };

    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block getBlock() {
        return block;
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> property) {
        return values.containsKey(property) ? Optional.of(getValue(property)) : Optional.empty();
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + this);
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        // A new object on every call here, whereas Minecraft returns the already built state for
        // the new value from its table.
        return new BlockState(block, next);
    }

    public <T extends Comparable<T>> BlockState trySetValue(Property<T> property, T value) {
        return values.containsKey(property) ? setValue(property, value) : this;
    }

    private <T extends Comparable<T>> Optional<BlockState> withText(Property<T> property, String text) {
        return property.getValue(text).map(v -> setValue(property, v));
    }

    private <T extends Comparable<T>> String valueName(Property<T> property) {
        return property.getName(getValue(property));
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        // Always false in this stub, whatever the tag, unlike Minecraft, which checks whether the
        // block is in the tag.
        return false;
    }

    public boolean isAir() {
        // Only the plain air block counts here; Minecraft also treats cave air and void air as
        // air.
        return block == Blocks.AIR;
    }

    public boolean hasBlockEntity() {
        return net.minecraft.world.level.block.entity.BlockEntityType.forBlock(block) != null;
    }

    @Override
    public boolean equals(Object other) {
        // Equal by block and values here, whereas Minecraft keeps one shared object per
        // combination and compares states by identity.
        return other instanceof BlockState state && state.block == block && state.values.equals(values);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(block) * 31 + values.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("Block{" + BuiltInRegistries.BLOCK.getKey(block) + "}");
        if (!values.isEmpty()) {
            List<String> parts = new ArrayList<>();
            for (Property<?> property : values.keySet()) parts.add(property.getName() + "=" + valueName(property));
            out.append('[').append(String.join(",", parts)).append(']');
        }
        return out.toString();
    }
}
