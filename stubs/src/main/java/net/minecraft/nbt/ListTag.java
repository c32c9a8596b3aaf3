// Stand-in for Minecraft's class net.minecraft.nbt.ListTag, written for this project.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A list of tags; SNBT form: [a,b,...]. Elements may be of different types; NbtIo stores such a
 * list as a list of compounds, each non-compound element wrapped under the empty key.
 */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items;

    public ListTag() {
        this.items = new ArrayList<>();
    }

    ListTag(List<Tag> items) {
        this.items = items;
    }

    @Override
    public Tag get(int index) {
        return items.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        return items.set(index, check(tag));
    }

    @Override
    public void add(int index, Tag tag) {
        items.add(index, check(tag));
    }

    @Override
    public Tag remove(int index) {
        return items.remove(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void clear() {
        items.clear();
    }

    private static Tag check(Tag tag) {
        if (Objects.requireNonNull(tag, "null list element").getId() == TAG_END) {
            throw new IllegalArgumentException("An end tag cannot be a list element");
        }
        return tag;
    }

    /** The common element id, TAG_END when empty, or -1 when the elements differ in type. */
    byte elementType() {
        // Mixed element types give -1 here. Minecraft's matching check gives the compound id
        // instead, since such a list is saved as a list of compounds.
        byte type = TAG_END;
        for (Tag tag : items) {
            if (type == TAG_END) type = tag.getId();
            else if (type != tag.getId()) return -1;
        }
        return type;
    }

    public Optional<CompoundTag> getCompound(int index) {
        return element(index) instanceof CompoundTag tag ? Optional.of(tag) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return getCompound(index).orElseGet(CompoundTag::new);
    }

    public Optional<ListTag> getList(int index) {
        return element(index) instanceof ListTag tag ? Optional.of(tag) : Optional.empty();
    }

    public Optional<String> getString(int index) {
        return element(index) instanceof StringTag tag ? Optional.of(tag.value()) : Optional.empty();
    }

    public Optional<Integer> getInt(int index) {
        return element(index) instanceof NumericTag tag ? Optional.of(tag.intValue()) : Optional.empty();
    }

    public Optional<Float> getFloat(int index) {
        return element(index) instanceof NumericTag tag ? Optional.of(tag.floatValue()) : Optional.empty();
    }

    public Optional<Double> getDouble(int index) {
        return element(index) instanceof NumericTag tag ? Optional.of(tag.doubleValue()) : Optional.empty();
    }

    private Tag element(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        List<Tag> copied = new ArrayList<>(items.size());
        for (Tag tag : items) copied.add(tag.copy());
        return new ListTag(copied);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ListTag list && items.equals(list.items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) out.append(',');
            out.append(items.get(i));
        }
        return out.append(']').toString();
    }
}
