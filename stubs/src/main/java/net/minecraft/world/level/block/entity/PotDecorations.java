// Stand-in for Minecraft's class net.minecraft.world.level.block.entity.PotDecorations, written for this project.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/** The four faces of a decorated pot (back, left, right, front); an empty face is a brick. Saved as a list of up to four items. */
public record PotDecorations(Optional<Item> back, Optional<Item> left, Optional<Item> right, Optional<Item> front) {
    public static final PotDecorations EMPTY = new PotDecorations(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
    public static final Codec<PotDecorations> CODEC = Item.CODEC.sizeLimitedListOf(4).xmap(PotDecorations::new, PotDecorations::ordered);

    private PotDecorations(List<Item> items) {
        this(face(items, 0), face(items, 1), face(items, 2), face(items, 3));
    }

    private static Optional<Item> face(List<Item> items, int index) {
        if (index >= items.size() || items.get(index) == Items.BRICK) return Optional.empty();
        return Optional.of(items.get(index));
    }

    public List<Item> ordered() {
        List<Item> out = new ArrayList<>();
        for (Optional<Item> face : List.of(back, left, right, front)) out.add(face.orElse(Items.BRICK));
        return out;
    }
}
