// Stand-in for Minecraft's interface net.minecraft.world.level.block.GameMasterBlock, written for this project.
package net.minecraft.world.level.block;

/** Marks blocks that only game masters may place or edit. */
public interface GameMasterBlock {
}
