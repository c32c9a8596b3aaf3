// Stand-in for Minecraft's class net.minecraft.stats.StatType, written for this project.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Registry;

/** A kind of statistic, counted per value of its registry. */
public class StatType<T> {
    private final Registry<T> registry;
    private final Map<T, Stat<T>> stats = new HashMap<>();

    public StatType(Registry<T> registry) { this.registry = registry; }

    public Registry<T> getRegistry() { return registry; }

    /** The stat for one value, the same instance on every call. */
    public Stat<T> get(T value) {
        return stats.computeIfAbsent(value, v -> new Stat<>(this, v));
    }
}
