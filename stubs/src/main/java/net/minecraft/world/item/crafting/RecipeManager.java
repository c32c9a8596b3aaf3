// Stand-in for Minecraft's class net.minecraft.world.item.crafting.RecipeManager, written for this project.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ClassPathResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * The recipes by key, read from the game's data pack (data/NS/recipe/PATH.json on the class path) when the server
 * creates the manager. A recipe keeps its type; the one-ingredient kinds (cooking) match their input by ingredient.
 */
public class RecipeManager {
    private final Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> recipes = new LinkedHashMap<>();

    public RecipeManager() {
        var data = new ClassPathResourceManager(RecipeManager.class.getClassLoader(), PackType.SERVER_DATA);
        SimpleJsonResourceReloadListener.scanDirectory(data, "recipe").forEach((id, json) -> {
            ResourceKey<Recipe<?>> key = ResourceKey.create(Registries.RECIPE, id);
            recipes.put(key, new RecipeHolder<>(key, new Loaded(json.getAsJsonObject())));
        });
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return Collections.unmodifiableCollection(recipes.values());
    }

    public Optional<RecipeHolder<?>> byKey(ResourceKey<Recipe<?>> key) {
        return Optional.ofNullable(recipes.get(key));
    }

    /** The first recipe of the type that matches the input. */
    @SuppressWarnings("unchecked")
    public <I, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        for (RecipeHolder<?> holder : recipes.values()) {
            if (holder.value().getType() == type && ((T) holder.value()).matches(input, level)) return Optional.of((RecipeHolder<T>) holder);
        }
        return Optional.empty();
    }

    /** Gives the recipe-book entries of a recipe: here the recipe itself, when it is known. */
    public void listDisplaysForRecipe(ResourceKey<Recipe<?>> key, Consumer<RecipeHolder<?>> output) {
        RecipeHolder<?> holder = recipes.get(key);
        if (holder != null) output.accept(holder);
    }

    /** A recipe as its file gives it: the type, and the ingredient of a one-ingredient recipe. */
    private static final class Loaded implements Recipe<Object> {
        private final RecipeType<?> type;
        private final HolderSet<Item> ingredient;

        Loaded(JsonObject json) {
            type = switch (json.get("type").getAsString()) {
                case "minecraft:crafting_shaped", "minecraft:crafting_shapeless" -> RecipeType.CRAFTING;
                case "minecraft:smelting" -> RecipeType.SMELTING;
                case "minecraft:campfire_cooking" -> RecipeType.CAMPFIRE_COOKING;
                default -> throw new IllegalArgumentException("Unknown recipe type " + json.get("type"));
            };
            ingredient = json.has("ingredient")
                    ? RegistryCodecs.homogeneousList(Registries.ITEM).parse(JsonOps.INSTANCE, json.get("ingredient")).getOrThrow() : null;
        }

        @Override
        public boolean matches(Object input, Level level) {
            return ingredient != null && input instanceof SingleRecipeInput single && ingredient.contains(single.item().getItemHolder());
        }

        @Override
        @SuppressWarnings("unchecked")
        public RecipeType<? extends Recipe<Object>> getType() {
            return (RecipeType<? extends Recipe<Object>>) type;
        }
    }
}
