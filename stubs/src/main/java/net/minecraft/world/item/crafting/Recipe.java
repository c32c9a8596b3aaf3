// Stand-in for Minecraft's interface net.minecraft.world.item.crafting.Recipe, written for this project.
package net.minecraft.world.item.crafting;

import net.minecraft.world.level.Level;

/** A recipe: whether an input matches it, and its type. */
public interface Recipe<T> {
    boolean matches(T input, Level level);

    RecipeType<? extends Recipe<T>> getType();
}
