// Stand-in for Minecraft's class net.minecraft.stats.Stat, written for this project.
package net.minecraft.stats;

import java.util.Objects;
import net.minecraft.core.registries.BuiltInRegistries;

/** One statistic: a stat type and one value of its registry. Equal when both are equal. */
public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    public Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public StatType<T> getType() {
        return type;
    }

    public T getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Stat<?> stat && stat.type == type && Objects.equals(stat.value, value);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(type) * 31 + Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return "Stat{" + BuiltInRegistries.STAT_TYPE.getKey(type) + ", " + type.getRegistry().getKey(value) + "}";
    }
}
