// Stand-in for Minecraft's class net.minecraft.resources.HolderSetCodec, written for this project.
package net.minecraft.resources;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.tags.TagKey;

/** A set of holders written as "#tag", as one id, or as a list of ids. */
public final class HolderSetCodec<E> implements Codec<HolderSet<E>> {
    private final ResourceKey<? extends Registry<E>> registryKey;
    private final Codec<Holder<E>> elementCodec;
    private final boolean alwaysUseList;

    private HolderSetCodec(ResourceKey<? extends Registry<E>> registryKey, Codec<Holder<E>> elementCodec, boolean alwaysUseList) {
        this.registryKey = registryKey;
        this.elementCodec = elementCodec;
        this.alwaysUseList = alwaysUseList;
    }

    public static <E> Codec<HolderSet<E>> create(ResourceKey<? extends Registry<E>> registryKey, Codec<Holder<E>> elementCodec, boolean alwaysUseList) {
        return new HolderSetCodec<>(registryKey, elementCodec, alwaysUseList);
    }

    @Override
    public <T> DataResult<T> encode(HolderSet<E> input, DynamicOps<T> ops, T prefix) {
        Optional<TagKey<E>> tag = input.unwrapKey();
        if (tag.isPresent()) return Codec.STRING.encode("#" + tag.get().location(), ops, prefix);
        if (!alwaysUseList && input.size() == 1) return elementCodec.encode(input.get(0), ops, prefix);
        return elementCodec.listOf().encode(input.contents(), ops, prefix);
    }

    @Override
    public <T> DataResult<Pair<HolderSet<E>, T>> decode(DynamicOps<T> ops, T input) {
        DataResult<String> text = ops.getStringValue(input);
        if (text.isSuccess() && text.getOrThrow().startsWith("#")) {
            DataResult<Identifier> id = Identifier.read(text.getOrThrow().substring(1));
            if (id.isError()) return DataResult.error(() -> "Not a tag id: " + text.getOrThrow());
            TagKey<E> tag = TagKey.create(registryKey, id.getOrThrow());
            Optional<HolderLookup.RegistryLookup<E>> lookup = RegistryOps.lookup(ops, registryKey);
            if (lookup.isEmpty()) return DataResult.error(() -> "Registry does not exist: " + registryKey.identifier());
            return lookup.get().get(tag)
                    .<DataResult<Pair<HolderSet<E>, T>>>map(set -> DataResult.success(Pair.of(set, input)))
                    .orElseGet(() -> DataResult.error(() -> "Missing tag: '" + tag.location() + "' in '" + registryKey.identifier() + "'"));
        }
        if (ops.getStream(input).isSuccess()) {
            return elementCodec.listOf().decode(ops, input).map(pair -> {
                List<Holder<E>> holders = new ArrayList<>(pair.getFirst());
                return Pair.of(HolderSet.direct(holders), pair.getSecond());
            });
        }
        // A bare element is read here even when alwaysUseList is set. With that flag, Minecraft's
        // codec reads only lists and rejects a single element.
        return elementCodec.decode(ops, input).map(pair -> Pair.of(HolderSet.direct(pair.getFirst()), pair.getSecond()));
    }

    @Override
    public String toString() {
        return "HolderSetCodec[" + registryKey.identifier() + "]";
    }
}
