// Stand-in for Minecraft's class net.minecraft.network.syncher.SynchedEntityData, written for this project.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

/** An entity's synced values; an accessor never set reads as its default. */
public class SynchedEntityData {
    private final Map<Integer, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        return (T) values.getOrDefault(accessor.id(), accessor.defaultValue());
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        values.put(accessor.id(), value);
    }
}
