// Stand-in for the UI library dev.oriel's class dev.oriel.mod.internal.client.render.McFontMetrics, written for this project.
package dev.oriel.mod.internal.client.render;

import java.util.List;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;

/** Fonts of a page's text: a CSS font-family list resolves to the first family that names a font resource. */
public class McFontMetrics {
    public FontDescription font(List<String> families) {
        for (String family : families) {
            Identifier id = Identifier.tryParse(family);
            if (id != null && family.contains(":")) return new FontDescription.Resource(id);
        }
        return FontDescription.DEFAULT;
    }
}
