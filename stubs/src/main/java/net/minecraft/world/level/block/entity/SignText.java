// Stand-in for Minecraft's class net.minecraft.world.level.block.entity.SignText, written for this project.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;

/** One side of a sign: four lines, a dye colour and whether the text glows. */
public record SignText(List<Component> messages, DyeColor color, boolean hasGlowingText) {
    public static final Codec<SignText> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            ComponentSerialization.CODEC.listOf(4, 4).fieldOf("messages").forGetter(SignText::messages),
            DyeColor.CODEC.optionalFieldOf("color", DyeColor.BLACK).forGetter(SignText::color),
            Codec.BOOL.optionalFieldOf("has_glowing_text", false).forGetter(SignText::hasGlowingText)
    ).apply(i, SignText::new));

    public SignText() {
        this(List.of(Component.empty(), Component.empty(), Component.empty(), Component.empty()), DyeColor.BLACK, false);
    }

    /**
     * Ignores filtered and returns the raw line, unlike Minecraft's, which returns the filtered
     * line when asked.
     */
    public Component getMessage(int line, boolean filtered) {
        return messages.get(line);
    }

    public DyeColor getColor() {
        return color;
    }

    /** True when a line runs a command on click. */
    public boolean hasAnyClickCommands(Player player) {
        // The player is ignored here; Minecraft's checks the filtered or raw lines according to
        // the player's filtering setting.
        for (Component line : messages) if (runsCommand(line)) return true;
        return false;
    }

    private static boolean runsCommand(Component component) {
        if (component.getStyle().getClickEvent() instanceof ClickEvent.RunCommand) return true;
        for (Component sibling : component.getSiblings()) if (runsCommand(sibling)) return true;
        return false;
    }
}
