// Stand-in for Minecraft's class net.minecraft.client.renderer.texture.TextureAtlas, written for this project.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** A texture atlas: its sprites by id (private, as in the game; mods read it through an accessor). */
public class TextureAtlas {
    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> texturesByName = new LinkedHashMap<>();

    public TextureAtlas(Identifier location) {
        this.location = location;
    }

    public Identifier location() {
        return location;
    }

    public TextureAtlasSprite getSprite(Identifier id) {
        return texturesByName.get(id);
    }

    /** Stitches a sprite into the atlas (stand-in: the host fills atlases). */
    public void add(TextureAtlasSprite sprite) {
        texturesByName.put(sprite.name(), sprite);
    }
}
