// Stand-in for Minecraft's class net.minecraft.data.AtlasIds, written for this project.
package net.minecraft.data;

import net.minecraft.resources.Identifier;

/** Ids of the game's texture atlases. */
public final class AtlasIds {
    public static final Identifier BLOCKS = Identifier.withDefaultNamespace("blocks");
    public static final Identifier ITEMS = Identifier.withDefaultNamespace("items");
    public static final Identifier GUI = Identifier.withDefaultNamespace("gui");

    private AtlasIds() {
    }
}
