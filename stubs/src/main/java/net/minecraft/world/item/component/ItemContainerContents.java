// Stand-in for Minecraft's class net.minecraft.world.item.component.ItemContainerContents, written for this project.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.world.item.ItemStack;

/** Container slots 0..255 of a container item; empty slots are kept, trailing ones dropped. */
public final class ItemContainerContents {
    public static final int MAX_SIZE = 256;
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

    /** One stored slot: {slot, item}. */
    record Slot(int index, ItemStack item) {
        static final Codec<Slot> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, MAX_SIZE - 1).fieldOf("slot").forGetter(Slot::index),
                ItemStack.CODEC.fieldOf("item").forGetter(Slot::item)
        ).apply(i, Slot::new));
    }

    public static final Codec<ItemContainerContents> CODEC = Slot.CODEC.sizeLimitedListOf(MAX_SIZE)
            .flatXmap(ItemContainerContents::fromSlots, contents -> DataResult.success(contents.asSlots()));

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    private static DataResult<ItemContainerContents> fromSlots(List<Slot> slots) {
        int size = 0;
        for (Slot slot : slots) size = Math.max(size, slot.index() + 1);
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < size; i++) items.add(ItemStack.EMPTY);
        for (Slot slot : slots) {
            // A slot index listed twice makes decoding fail in this stub, while Minecraft's
            // decoder maps the slot list with a plain xmap that has no error path, so it never
            // rejects a repeated index.
            if (!items.get(slot.index()).isEmpty()) return DataResult.error(() -> "Duplicate slot " + slot.index());
            items.set(slot.index(), slot.item().copy());
        }
        return DataResult.success(new ItemContainerContents(List.copyOf(items)));
    }

    private List<Slot> asSlots() {
        List<Slot> out = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) if (!items.get(i).isEmpty()) out.add(new Slot(i, items.get(i)));
        return out;
    }

    public static ItemContainerContents fromItems(List<ItemStack> stacks) {
        int last = -1;
        for (int i = 0; i < stacks.size() && i < MAX_SIZE; i++) if (!stacks.get(i).isEmpty()) last = i;
        if (last < 0) return EMPTY;
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i <= last; i++) items.add(stacks.get(i).copy());
        return new ItemContainerContents(List.copyOf(items));
    }

    /** Copies of every slot up to the last filled one, empty slots included. */
    public Stream<ItemStack> allItemsCopyStream() {
        return items.stream().map(ItemStack::copy);
    }

    public Stream<ItemStack> nonEmptyItemCopyStream() {
        return items.stream().filter(stack -> !stack.isEmpty()).map(ItemStack::copy);
    }

    public Iterable<ItemStack> nonEmptyItems() {
        return items.stream().filter(stack -> !stack.isEmpty()).toList();
    }

    public void copyInto(List<ItemStack> target) {
        for (int i = 0; i < target.size(); i++) target.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
    }

    public ItemStack copyOne() {
        return items.isEmpty() ? ItemStack.EMPTY : items.getFirst().copy();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ItemContainerContents contents) || contents.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), contents.items.get(i))) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        for (ItemStack stack : items) hash = hash * 31 + (stack.isEmpty() ? 0 : stack.getItem().hashCode() * 31 + stack.getCount());
        return hash;
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
