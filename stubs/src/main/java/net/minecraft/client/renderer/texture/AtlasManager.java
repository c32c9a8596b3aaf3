// Stand-in for Minecraft's class net.minecraft.client.renderer.texture.AtlasManager, written for this project.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.resources.Identifier;

/** The client's texture atlases by id. */
public class AtlasManager {
    private final Map<Identifier, TextureAtlas> atlases = new LinkedHashMap<>();

    public void forEach(BiConsumer<Identifier, TextureAtlas> action) {
        atlases.forEach(action);
    }

    public TextureAtlas getAtlasOrThrow(Identifier id) {
        TextureAtlas atlas = atlases.get(id);
        if (atlas == null) throw new IllegalArgumentException("Invalid atlas id: " + id);
        return atlas;
    }

    /** Adds an atlas (stand-in: the host fills atlases). */
    public TextureAtlas add(Identifier id) {
        return atlases.computeIfAbsent(id, TextureAtlas::new);
    }
}
