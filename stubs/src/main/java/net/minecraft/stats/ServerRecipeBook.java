// Stand-in for Minecraft's class net.minecraft.stats.ServerRecipeBook, written for this project.
package net.minecraft.stats;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.network.protocol.game.ClientboundRecipeBookAddPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;

/** A player's recipe book: the known recipes, the highlighted ones, and the book settings. */
public class ServerRecipeBook {
    /** Gives the book entries of a recipe (see RecipeManager.listDisplaysForRecipe). */
    @FunctionalInterface
    public interface DisplayResolver {
        void displaysForRecipe(ResourceKey<Recipe<?>> key, Consumer<RecipeHolder<?>> output);
    }

    /** The saved form of a book. */
    public record Packed(RecipeBookSettings settings, List<ResourceKey<Recipe<?>>> known,
                         List<ResourceKey<Recipe<?>>> highlight) {
    }

    private final DisplayResolver displays;
    private RecipeBookSettings settings = new RecipeBookSettings();
    private final Set<ResourceKey<Recipe<?>>> known = new LinkedHashSet<>();
    private final Set<ResourceKey<Recipe<?>>> highlight = new LinkedHashSet<>();

    public ServerRecipeBook(DisplayResolver displays) {
        this.displays = displays;
    }

    public boolean contains(ResourceKey<Recipe<?>> key) {
        return known.contains(key);
    }

    public void add(ResourceKey<Recipe<?>> key) {
        known.add(key);
    }

    public void remove(ResourceKey<Recipe<?>> key) {
        known.remove(key);
        highlight.remove(key);
    }

    public Packed pack() {
        return new Packed(settings.copy(), List.copyOf(known), List.copyOf(highlight));
    }

    /** Replaces this book with the packed one, keeping only the recipes the filter accepts. */
    public void loadUntrusted(Packed packed, Predicate<ResourceKey<Recipe<?>>> accepted) {
        settings = packed.settings().copy();
        known.clear();
        highlight.clear();
        for (ResourceKey<Recipe<?>> key : packed.known()) if (accepted.test(key)) known.add(key);
        for (ResourceKey<Recipe<?>> key : packed.highlight()) if (known.contains(key)) highlight.add(key);
    }

    public void copyOverData(ServerRecipeBook other) {
        settings = other.settings.copy();
        known.clear();
        known.addAll(other.known);
        highlight.clear();
        highlight.addAll(other.highlight);
    }

    /** Sends the whole book to the player, replacing the client's (recipes with no display entry are left out). */
    public void sendInitialRecipeBook(ServerPlayer player) {
        List<ResourceKey<Recipe<?>>> shown = new ArrayList<>();
        for (ResourceKey<Recipe<?>> key : known) displays.displaysForRecipe(key, holder -> shown.add(key));
        List<ResourceKey<Recipe<?>>> lit = new ArrayList<>(shown);
        lit.retainAll(highlight);
        if (player.connection != null) player.connection.send(new ClientboundRecipeBookAddPacket(shown, lit, true));
    }
}
