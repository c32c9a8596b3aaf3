// Stand-in for NeoForge's class net.neoforged.neoforge.common.Tags, written for this project.
package net.neoforged.neoforge.common;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

/** Tag helpers. */
public final class Tags {
    private Tags() {
    }

    /**
     * The translation key of a tag's display name: "tag.", the registry's namespace and "." when it is not
     * "minecraft", the registry path, the tag's namespace and the tag's path, "/" turned into ".".
     */
    public static String getTagTranslationKey(TagKey<?> tag) {
        Identifier registry = tag.registry().identifier();
        StringBuilder key = new StringBuilder("tag.");
        if (!registry.getNamespace().equals("minecraft")) key.append(registry.getNamespace()).append('.');
        key.append(registry.getPath().replace('/', '.')).append('.')
                .append(tag.location().getNamespace()).append('.')
                .append(tag.location().getPath().replace('/', '.'));
        return key.toString();
    }
}
