// Stand-in for Minecraft's class net.minecraft.stats.RecipeBookSettings, written for this project.
package net.minecraft.stats;

import java.util.Map;
import java.util.TreeMap;

/** The recipe book's open and filtering flags, by name ("isGuiOpen", "isFilteringCraftable", per book type). */
public final class RecipeBookSettings {
    private final Map<String, Boolean> flags = new TreeMap<>();

    public boolean get(String flag) {
        return flags.getOrDefault(flag, false);
    }

    public void set(String flag, boolean value) {
        flags.put(flag, value);
    }

    public RecipeBookSettings copy() {
        RecipeBookSettings copy = new RecipeBookSettings();
        copy.flags.putAll(flags);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RecipeBookSettings settings && settings.flags.equals(flags);
    }

    @Override
    public int hashCode() {
        return flags.hashCode();
    }
}
