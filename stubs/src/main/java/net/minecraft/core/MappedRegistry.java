// Stand-in for Minecraft's class net.minecraft.core.MappedRegistry, written for this project.
package net.minecraft.core;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A registry kept in insertion order; values are compared by identity. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byIndex = new ArrayList<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Adds a value; a second value under the same id is refused. */
    public synchronized Holder.Reference<T> register(ResourceKey<T> valueKey, T value) {
        // The stub has no freezing and takes no registration info, so values may be added at any
        // time; Minecraft's registry throws once it is frozen.
        if (byId.containsKey(valueKey.identifier())) throw new IllegalStateException("Duplicate key in " + key.identifier() + ": " + valueKey.identifier());
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice in " + key.identifier() + ": " + value);
        Holder.Reference<T> holder = new Holder.Reference<>(valueKey, value);
        byId.put(valueKey.identifier(), holder);
        byValue.put(value, holder);
        byIndex.add(holder);
        return holder;
    }

    /** Binds a tag to the given holders of this registry, replacing an earlier binding. */
    public synchronized void bindTag(TagKey<T> tag, List<? extends Holder<T>> holders) {
        List<Holder<T>> old = tags.get(tag);
        if (old != null) for (Holder<T> holder : old) if (holder instanceof Holder.Reference<T> reference) reference.tags.remove(tag);
        tags.put(tag, List.copyOf(holders));
        for (Holder<T> holder : holders) if (holder instanceof Holder.Reference<T> reference) reference.tags.add(tag);
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().identifier();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public int getId(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? -1 : byIndex.indexOf(holder);
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < byIndex.size() ? byIndex.get(id).value() : null;
    }

    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> holder = id == null ? null : byId.get(id);
        return holder == null ? null : holder.value();
    }

    @Override
    public T getValue(ResourceKey<T> valueKey) {
        return valueKey == null || !valueKey.registry().equals(key.identifier()) ? null : getValue(valueKey.identifier());
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(id == null ? null : byId.get(id));
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> valueKey) {
        return valueKey == null || !valueKey.registry().equals(key.identifier()) ? Optional.empty() : get(valueKey.identifier());
    }

    @Override
    public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
        List<Holder<T>> holders = tags.get(tag);
        return holders == null ? Optional.empty() : Optional.of(new HolderSet.Named<>(tag, holders));
    }

    @Override
    public Stream<HolderSet.Named<T>> listTags() {
        return List.copyOf(tags.entrySet()).stream().map(e -> new HolderSet.Named<>(e.getKey(), e.getValue()));
    }

    @Override
    public Stream<Holder.Reference<T>> listElements() {
        return List.copyOf(byIndex).stream();
    }

    @Override
    public Set<Identifier> keySet() {
        // A snapshot copy: ids registered later are not in the returned set, while Minecraft
        // returns a live unmodifiable view of its key map; registryKeySet and entrySet below are
        // snapshots too.
        return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet()));
    }

    @Override
    public Set<ResourceKey<T>> registryKeySet() {
        Set<ResourceKey<T>> out = new LinkedHashSet<>();
        for (Holder.Reference<T> holder : byIndex) out.add(holder.key());
        return Collections.unmodifiableSet(out);
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
        for (Holder.Reference<T> holder : byIndex) out.add(new AbstractMap.SimpleImmutableEntry<>(holder.key(), holder.value()));
        return Collections.unmodifiableSet(out);
    }

    @Override
    public int size() {
        return byIndex.size();
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    @Override
    public Iterator<T> iterator() {
        return listElements().map(Holder.Reference::value).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
