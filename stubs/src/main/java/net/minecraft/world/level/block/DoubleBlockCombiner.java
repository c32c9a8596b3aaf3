// Stand-in for Minecraft's class net.minecraft.world.level.block.DoubleBlockCombiner, written for this project.
package net.minecraft.world.level.block;

public final class DoubleBlockCombiner {
    private DoubleBlockCombiner() {}

    public enum BlockType {
        SINGLE,
        FIRST,
        SECOND
    }
}
