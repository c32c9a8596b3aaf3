// Stand-in for Minecraft's class net.minecraft.world.level.block.JigsawBlock, written for this project.
package net.minecraft.world.level.block;

public class JigsawBlock extends Block implements GameMasterBlock {
}
