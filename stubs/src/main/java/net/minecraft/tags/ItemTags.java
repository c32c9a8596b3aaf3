// Stand-in for Minecraft's class net.minecraft.tags.ItemTags, written for this project.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/** Item tag names used by this project. Their members are bound from the tag files (see TagLoader). */
public final class ItemTags {
    public static final TagKey<Item> LECTERN_BOOKS = bind("lectern_books");

    private ItemTags() {
    }

    private static TagKey<Item> bind(String name) {
        return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
    }
}
