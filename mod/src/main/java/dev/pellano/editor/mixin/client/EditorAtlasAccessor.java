/*
 * Mixin accessor exposing TextureAtlas's private texturesByName map, so editor code can read the
 * atlas's sprites by identifier.
 */
package dev.pellano.editor.mixin.client;

import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TextureAtlas.class)
public interface EditorAtlasAccessor {
    @Accessor("texturesByName")
    Map<Identifier, TextureAtlasSprite> cadeditor$sprites();
}
