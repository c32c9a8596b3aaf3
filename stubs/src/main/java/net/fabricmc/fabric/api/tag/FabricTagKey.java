// Stand-in for Fabric API's interface net.fabricmc.fabric.api.tag.FabricTagKey, written for this project.
package net.fabricmc.fabric.api.tag;

import net.minecraft.tags.TagKey;

/**
 * Added to TagKey by Fabric: the translation key of a tag's display name,
 * "tag.&lt;registry path&gt;.&lt;tag namespace&gt;.&lt;tag path&gt;" with "/" turned into ".", the registry's namespace
 * inserted after "tag." when it is not "minecraft". Only works on a TagKey.
 */
public interface FabricTagKey {
    default String getTranslationKey() {
        TagKey<?> tag = (TagKey<?>) (Object) this;
        var registry = tag.registry().identifier();
        StringBuilder key = new StringBuilder("tag.");
        if (!registry.getNamespace().equals("minecraft")) key.append(registry.getNamespace()).append('.');
        key.append(registry.getPath().replace('/', '.')).append('.')
                .append(tag.location().getNamespace()).append('.')
                .append(tag.location().getPath().replace('/', '.'));
        return key.toString();
    }
}
