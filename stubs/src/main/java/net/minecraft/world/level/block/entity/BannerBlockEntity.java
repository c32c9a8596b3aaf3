// Stand-in for Minecraft's class net.minecraft.world.level.block.entity.BannerBlockEntity, written for this project.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;

/** A banner: its layers ("patterns"); the base colour comes from the block. */
public class BannerBlockEntity extends BlockEntity {
    private BannerPatternLayers patterns = BannerPatternLayers.EMPTY;

    public BannerBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BANNER, pos, state);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        patterns = in.read("patterns", BannerPatternLayers.CODEC).orElse(BannerPatternLayers.EMPTY);
    }

    public BannerPatternLayers getPatterns() {
        return patterns;
    }

    /**
     * The colour comes from the block id's prefix here, with WHITE when none matches; Minecraft
     * takes it from the banner block.
     */
    public DyeColor getBaseColor() {
        String path = BuiltInRegistries.BLOCK.getKey(getBlockState().getBlock()).getPath();
        for (DyeColor color : DyeColor.values()) if (path.startsWith(color.getName() + "_")) return color;
        return DyeColor.WHITE;
    }
}
