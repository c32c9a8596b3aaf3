// Stand-in for Minecraft's record net.minecraft.world.item.equipment.trim.MaterialAssetGroup, written for this project.
package net.minecraft.world.item.equipment.trim;

import com.mojang.serialization.Codec;
import java.util.Map;

/** The texture suffix of a trim material, with per-equipment overrides. */
public record MaterialAssetGroup(AssetInfo base, Map<String, AssetInfo> overrides) {
    public record AssetInfo(String suffix) {
        public static final Codec<AssetInfo> CODEC = Codec.STRING.comapFlatMap(text -> text.matches("[a-z0-9_.-]+")
                ? com.mojang.serialization.DataResult.success(new AssetInfo(text))
                : com.mojang.serialization.DataResult.error(() -> "Invalid asset suffix: " + text), AssetInfo::suffix);
    }
}
