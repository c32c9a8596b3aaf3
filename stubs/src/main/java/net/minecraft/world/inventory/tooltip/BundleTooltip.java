// Stand-in for Minecraft's record net.minecraft.world.inventory.tooltip.BundleTooltip, written for this project.
package net.minecraft.world.inventory.tooltip;

import net.minecraft.world.item.component.BundleContents;

/** A bundle's tooltip image: its contents. */
public record BundleTooltip(BundleContents contents) implements TooltipComponent {
}
