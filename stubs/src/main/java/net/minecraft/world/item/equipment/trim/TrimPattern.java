// Stand-in for Minecraft's record net.minecraft.world.item.equipment.trim.TrimPattern, written for this project.
package net.minecraft.world.item.equipment.trim;

import net.minecraft.resources.Identifier;

/** A trim pattern (data-driven registry value): its asset id. */
public record TrimPattern(Identifier assetId, boolean decal) {
}
