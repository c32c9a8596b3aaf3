// Stand-in for Minecraft's record net.minecraft.world.item.component.ItemLore, written for this project.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

/** Extra tooltip lines; at most 256. */
public record ItemLore(List<Component> lines, List<Component> styledLines) {
    public static final int MAX_LINES = 256;
    public static final ItemLore EMPTY = new ItemLore(List.of());
    public static final Codec<ItemLore> CODEC = ComponentSerialization.CODEC.sizeLimitedListOf(MAX_LINES)
            .xmap(ItemLore::new, ItemLore::lines);

    public ItemLore(List<Component> lines) {
        // Here styledLines is an unchanged copy of lines, whereas Minecraft's ItemLore gives each
        // styled line the lore style (dark purple italic) merged into it.
        this(List.copyOf(lines), List.copyOf(lines));
    }

    public ItemLore {
        if (lines.size() > MAX_LINES) throw new IllegalArgumentException("Got " + lines.size() + " lines, but maximum is " + MAX_LINES);
        lines = List.copyOf(lines);
        styledLines = List.copyOf(styledLines);
    }

    public ItemLore withLineAdded(Component line) {
        List<Component> out = new java.util.ArrayList<>(lines);
        out.add(line);
        return new ItemLore(out);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemLore lore && lines.equals(lore.lines);
    }

    @Override
    public int hashCode() {
        return lines.hashCode();
    }
}
