// Stand-in for Minecraft's interface net.minecraft.world.inventory.tooltip.TooltipComponent, written for this project.
package net.minecraft.world.inventory.tooltip;

/** Extra content of an item's tooltip beyond its text lines. */
public interface TooltipComponent {
}
