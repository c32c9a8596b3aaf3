// Stand-in for Minecraft's class net.minecraft.world.entity.decoration.painting.PaintingVariant, written for this project.
package net.minecraft.world.entity.decoration.painting;

/** A painting motif: its size in blocks. */
public record PaintingVariant(int width, int height) {
}
