// Stand-in for Minecraft's record net.minecraft.world.level.saveddata.maps.MapId, written for this project.
package net.minecraft.world.level.saveddata.maps;

import com.mojang.serialization.Codec;

/** The number of a map item's map data; stored as a bare int. */
public record MapId(int id) {
    public static final Codec<MapId> CODEC = Codec.INT.xmap(MapId::new, MapId::id);
}
