// Stand-in for Minecraft's class net.minecraft.world.level.block.state.StateDefinition, written for this project.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** The properties of one block and every state they allow (built on first use). */
public final class StateDefinition<O, S> {
    private final Block owner;
    private final Map<String, Property<?>> properties = new LinkedHashMap<>();
    private List<S> states;

    public StateDefinition(Block owner, Collection<Property<?>> properties) {
        this.owner = owner;
        for (Property<?> property : properties) this.properties.put(property.getName(), property);
    }

    public Property<?> getProperty(String name) {
        return properties.get(name);
    }

    public Collection<Property<?>> getProperties() {
        return properties.values();
    }

    /** The state with each property at its first value (false for booleans). */
    @SuppressWarnings("unchecked")
    public S any() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties.values()) {
            Comparable<?> first = property.getPossibleValues().getFirst();
            // Booleans are forced to false here; Minecraft's any() returns its first possible
            // state, where a boolean property is true.
            values.put(property, first instanceof Boolean ? Boolean.FALSE : first);
        }
        return (S) new BlockState(owner, values);
    }

    @SuppressWarnings("unchecked")
    public List<S> getPossibleStates() {
        // Built lazily on first call here; Minecraft builds every state when the definition is
        // made.
        if (states == null) {
            List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
            combos.add(new LinkedHashMap<>());
            for (Property<?> property : properties.values()) {
                List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
                for (Map<Property<?>, Comparable<?>> combo : combos) {
                    for (Comparable<?> value : property.getPossibleValues()) {
                        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(combo);
                        copy.put(property, value);
                        next.add(copy);
                    }
                }
                combos = next;
            }
            List<S> list = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) list.add((S) new BlockState(owner, combo));
            states = List.copyOf(list);
        }
        return states;
    }

    public Block getOwner() {
        return owner;
    }
}
