// Stand-in for Minecraft's interface net.minecraft.world.item.crafting.RecipeType, written for this project.
package net.minecraft.world.item.crafting;

/** A kind of recipe, known by its name. */
public interface RecipeType<T extends Recipe<?>> {
    RecipeType<Recipe<?>> CRAFTING = simple("crafting");
    RecipeType<Recipe<SingleRecipeInput>> SMELTING = simple("smelting");
    RecipeType<Recipe<SingleRecipeInput>> CAMPFIRE_COOKING = simple("campfire_cooking");

    static <T extends Recipe<?>> RecipeType<T> simple(String name) {
        return new RecipeType<>() {
            @Override
            public String toString() {
                return name;
            }
        };
    }
}
