// Stand-in for Minecraft's class net.minecraft.stats.StatType, written for this project.
package net.minecraft.stats;

import net.minecraft.core.Registry;

/** A kind of statistic, counted per value of its registry. */
public class StatType<T> {
    private final Registry<T> registry;

    public StatType(Registry<T> registry) { this.registry = registry; }

    public Registry<T> getRegistry() { return registry; }
}
