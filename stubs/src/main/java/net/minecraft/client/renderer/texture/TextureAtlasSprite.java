// Stand-in for Minecraft's class net.minecraft.client.renderer.texture.TextureAtlasSprite, written for this project.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** One sprite of an atlas: its id and size. */
public class TextureAtlasSprite {
    private final Identifier name;
    private final int width;
    private final int height;

    public TextureAtlasSprite(Identifier name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    public Identifier name() {
        return name;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }
}
