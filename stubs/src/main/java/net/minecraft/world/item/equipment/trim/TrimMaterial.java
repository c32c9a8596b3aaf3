// Stand-in for Minecraft's record net.minecraft.world.item.equipment.trim.TrimMaterial, written for this project.
package net.minecraft.world.item.equipment.trim;

/** A trim material (data-driven registry value): its asset suffix. */
public record TrimMaterial(MaterialAssetGroup.AssetInfo assets) {
}
