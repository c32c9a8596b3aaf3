// Stand-in for Minecraft's record net.minecraft.world.item.component.TooltipDisplay, written for this project.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.SequencedSet;
import net.minecraft.core.component.DataComponentType;

/** Whether the tooltip is hidden, and which components it does not show. */
public record TooltipDisplay(boolean hideTooltip, SequencedSet<DataComponentType<?>> hiddenComponents) {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay(false, new LinkedHashSet<>());
    public static final Codec<TooltipDisplay> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.optionalFieldOf("hide_tooltip", false).forGetter(TooltipDisplay::hideTooltip),
            DataComponentType.CODEC.listOf().optionalFieldOf("hidden_components", List.of())
                    .forGetter(display -> List.copyOf(display.hiddenComponents()))
    ).apply(i, (hide, hidden) -> new TooltipDisplay(hide, new LinkedHashSet<>(hidden))));

    public boolean shows(DataComponentType<?> type) {
        return !hideTooltip && !hiddenComponents.contains(type);
    }

    public TooltipDisplay withHidden(DataComponentType<?> type, boolean hidden) {
        LinkedHashSet<DataComponentType<?>> out = new LinkedHashSet<>(hiddenComponents);
        if (hidden) out.add(type);
        else out.remove(type);
        return new TooltipDisplay(hideTooltip, out);
    }
}
