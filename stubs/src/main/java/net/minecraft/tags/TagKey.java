// Stand-in for Minecraft's record net.minecraft.tags.TagKey, written for this project.
package net.minecraft.tags;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Optional;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The name of a tag in one registry. */
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) implements net.fabricmc.fabric.api.tag.FabricTagKey {
    /**
     * Each call builds a new key here, unlike Minecraft, which interns tag keys so that equal keys
     * share one instance.
     */
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new TagKey<>(registry, location);
    }

    /** A tag written as its bare id. */
    public static <T> Codec<TagKey<T>> codec(ResourceKey<? extends Registry<T>> registry) {
        return Identifier.CODEC.xmap(id -> create(registry, id), TagKey::location);
    }

    /** A tag written as "#" followed by its id. */
    public static <T> Codec<TagKey<T>> hashedCodec(ResourceKey<? extends Registry<T>> registry) {
        return Codec.STRING.comapFlatMap(
                text -> text.startsWith("#")
                        ? Identifier.read(text.substring(1)).map(id -> create(registry, id))
                        : DataResult.error(() -> "Not a tag id: " + text),
                tag -> "#" + tag.location());
    }

    public boolean isFor(ResourceKey<? extends Registry<?>> registryKey) {
        return registry == registryKey;
    }

    @SuppressWarnings("unchecked")
    public <E> Optional<TagKey<E>> cast(ResourceKey<? extends Registry<E>> registryKey) {
        return isFor(registryKey) ? Optional.of((TagKey<E>) this) : Optional.empty();
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.identifier() + " / " + location + "]";
    }
}
