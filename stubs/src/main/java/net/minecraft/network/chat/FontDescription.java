// Stand-in for Minecraft's interface net.minecraft.network.chat.FontDescription, written for this project.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

/** Which font text is drawn with: a font resource or a sprite of an atlas. */
public interface FontDescription {
    Resource DEFAULT = new Resource(Identifier.withDefaultNamespace("default"));

    record Resource(Identifier id) implements FontDescription {
    }

    record AtlasSprite(Identifier atlasId, Identifier spriteId) implements FontDescription {
    }
}
