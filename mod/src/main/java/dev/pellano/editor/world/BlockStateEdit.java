/*
 * Reads a block state's properties into JSON, either as a name-to-value map or as a per-property
 * schema with type, allowed values, default and current value. It also applies JSON edits back
 * onto a state, raising an invalid_block_state session failure on any unknown property,
 * non-primitive value or unparsable value. prepare is the core edit path, and commandType reuses
 * it to switch between command block variants. tag and json convert the value map to and from
 * string-valued NBT, and requireApplied compares the state the world holds with the one requested.
 */
package dev.pellano.editor.world;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorSessions;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CommandBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** Property definitions and validated edits for concrete Minecraft BlockStates. */
public final class BlockStateEdit {
    private BlockStateEdit() {}

    public static JsonObject values(BlockState state) {
        JsonObject result = new JsonObject();
        // Each value is written as the property's own string name, so boolean and integer
        // properties also come out as JSON strings.
        for (Property<?> property : state.getProperties()) result.addProperty(property.getName(), name(state, property));
        return result;
    }

    /**
     * The type parameter ties getValue and getName to the same T, which a wildcard Property<?>
     * cannot call directly.
     */
    private static <T extends Comparable<T>> String name(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    public static JsonArray schema(BlockState state) {
        JsonArray result = new JsonArray();
        for (Property<?> property : state.getProperties()) {
            JsonObject row = new JsonObject();
            row.addProperty("name", property.getName());
            // Any property that is neither boolean nor integer is labelled "enum".
            row.addProperty("type", property instanceof BooleanProperty ? "boolean" : property instanceof IntegerProperty ? "int" : "enum");
            JsonArray values = new JsonArray();
            property.getPossibleValues().forEach(v -> values.add(valueName(property, v)));
            row.add("values", values);
            // The default is read from the block's default state, not from the state passed in.
            row.addProperty("default", name(state.getBlock().defaultBlockState(), property));
            row.addProperty("current", name(state, property));
            result.add(row);
        }
        return result;
    }

    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        // The unchecked cast holds because every value passed in comes from this same property's
        // getPossibleValues.
        return property.getName((T)value);
    }

    /**
     * Property names are looked up on the original block, and edits are applied in entry order
     * onto the running state. The first bad entry throws, so no partly edited state is returned.
     * An empty edit object returns the input state.
     */
    public static BlockState prepare(BlockState before, JsonObject edits) {
        BlockState next = before;
        for (Map.Entry<String, JsonElement> entry : edits.entrySet()) {
            Property<?> property = before.getBlock().getStateDefinition().getProperty(entry.getKey());
            if (property == null) throw new EditorSessions.Failure("invalid_block_state", EditorI18n.tr("cadeditor.message.blockstateedit.9cef7fcb5d", entry.getKey()));
            // Arrays, objects and JSON null are rejected, while numbers and booleans pass through
            // getAsString; for example 3 becomes "3" and is then parsed by the property.
            if (!entry.getValue().isJsonPrimitive()) throw new EditorSessions.Failure("invalid_block_state", EditorI18n.tr("cadeditor.message.blockstateedit.ed7c1fb77d", entry.getKey()));
            next = set(next, property, entry.getValue().getAsString());
        }
        // A last check that the finished state is one of the block's possible states.
        if (!before.getBlock().getStateDefinition().getPossibleStates().contains(next)) throw new EditorSessions.Failure("invalid_block_state", EditorI18n.tr("cadeditor.message.blockstateedit.68d0d84576"));
        return next;
    }

    public static BlockState commandType(BlockState before, String id) {
        Identifier key = Identifier.tryParse(id);
        // An unparsable id or one missing from the block registry yields null, which the check
        // below rejects.
        Block block = key == null ? null : BuiltInRegistries.BLOCK.getOptional(key).orElse(null);
        // Only switching between command block variants is allowed; shared properties are carried over.
        if (!(before.getBlock() instanceof CommandBlock) || !(block instanceof CommandBlock)) {
            throw new EditorSessions.Failure("invalid_block_state", EditorI18n.tr("cadeditor.message.blockstateedit.60c695e4f6"));
        }
        JsonObject shared = new JsonObject();
        JsonObject old = values(before);
        // Only properties that exist on the target block and on the old state are copied, as
        // string values. prepare then parses them against the target block, starting from its
        // default state, so any other property keeps its default.
        for (Property<?> p : block.getStateDefinition().getProperties()) if (old.has(p.getName())) shared.add(p.getName(), old.get(p.getName()));
        return prepare(block.defaultBlockState(), shared);
    }

    public static JsonArray commandTypes() {
        JsonArray values = new JsonArray();
        // Scans the whole block registry, so the list is in registry iteration order.
        for (Block block : BuiltInRegistries.BLOCK) if (block instanceof CommandBlock) values.add(BuiltInRegistries.BLOCK.getKey(block).toString());
        return values;
    }

    private static <T extends Comparable<T>> BlockState set(BlockState state, Property<T> property, String value) {
        Optional<T> parsed = property.getValue(value);
        // The failure message lists the property's allowed values next to the rejected string.
        if (parsed.isEmpty()) throw new EditorSessions.Failure("invalid_block_state", EditorI18n.tr("cadeditor.message.blockstateedit.22377b8199", property.getName(), value, property.getPossibleValues()));
        return state.setValue(property, parsed.get());
    }

    /** Encodes a full state as string properties. */
    public static CompoundTag tag(BlockState state) {
        CompoundTag result = new CompoundTag();
        // values already holds strings, so every NBT entry is a string tag.
        values(state).entrySet().forEach(e -> result.putString(e.getKey(), e.getValue().getAsString()));
        return result;
    }

    public static JsonObject json(CompoundTag tag) {
        JsonObject result = new JsonObject();
        // Every key must hold a string tag; any other tag type makes orElseThrow throw instead of
        // raising a session failure.
        tag.keySet().forEach(k -> result.addProperty(k, tag.getString(k).orElseThrow()));
        return result;
    }

    public static int flags(boolean updateNeighbors) {
        // Returns Block.UPDATE_ALL when neighbours should be updated, otherwise the fixed value
        // 18.
        return updateNeighbors ? Block.UPDATE_ALL : 18;
    }

    /** Rejects when the world holds a different state than the one requested. */
    public static void requireApplied(BlockState requested, BlockState actual) {
        // Compares whole states, and the failure reports every property value of the state
        // actually found.
        if (!requested.equals(actual)) throw new EditorSessions.Failure("invalid_block_state", EditorI18n.tr("cadeditor.message.blockstateedit.f110d90f42", values(actual)));
    }
}
