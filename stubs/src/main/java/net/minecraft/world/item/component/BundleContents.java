// Stand-in for Minecraft's class net.minecraft.world.item.component.BundleContents, written for this project.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import org.apache.commons.lang3.math.Fraction;

/** The stacks in a bundle, newest first, filling at most a weight of 1. */
public final class BundleContents {
    public static final BundleContents EMPTY = new BundleContents(List.of());
    public static final Codec<BundleContents> CODEC = Codec.lazyInitialized(() -> ItemStackTemplate.CODEC.listOf()
            .xmap(BundleContents::new, contents -> contents.items));

    private final List<ItemStackTemplate> items;
    private final Fraction weight;

    public BundleContents(List<ItemStackTemplate> items) {
        this.items = List.copyOf(items);
        this.weight = weightOf(this.items);
    }

    private static Fraction weightOf(List<ItemStackTemplate> items) {
        Fraction total = Fraction.ZERO;
        for (ItemStackTemplate item : items) total = total.add(itemWeight(item.create()).multiplyBy(Fraction.getFraction(item.count(), 1)));
        return total;
    }

    /**
     * This stub has no case for filled beehives. Minecraft weighs an item whose bees component is
     * not empty as a full 1, whatever its stack size; here such an item falls through to
     * 1/maxStackSize.
     */
    static Fraction itemWeight(ItemStack stack) {
        BundleContents nested = stack.get(DataComponents.BUNDLE_CONTENTS);
        if (nested != null) return Fraction.getFraction(1, 16).add(nested.weight());
        return Fraction.getFraction(1, Math.max(1, stack.getMaxStackSize()));
    }

    public static boolean canItemBeInBundle(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem().canFitInsideContainerItems();
    }

    public Stream<ItemStack> itemCopyStream() {
        return items.stream().map(ItemStackTemplate::create);
    }

    public List<ItemStackTemplate> items() {
        return items;
    }

    /** The selected item's index; no item is selected here (-1). */
    public int getSelectedItemIndex() {
        // Minecraft stores a selected index in the component and returns it. This stub keeps no
        // such state.
        return -1;
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public Fraction weight() {
        return weight;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BundleContents contents && items.equals(contents.items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }

    @Override
    public String toString() {
        return "BundleContents" + items;
    }

    /** A bundle being filled. */
    public static final class Mutable {
        private final List<ItemStackTemplate> items;
        private Fraction weight;

        public Mutable() {
            this(EMPTY);
        }

        public Mutable(BundleContents contents) {
            this.items = new ArrayList<>(contents.items);
            this.weight = contents.weight;
        }

        public Mutable clearItems() {
            items.clear();
            weight = Fraction.ZERO;
            return this;
        }

        private int maxToAdd(ItemStack stack) {
            Fraction left = Fraction.ONE.subtract(weight);
            return Math.max(left.divideBy(itemWeight(stack)).intValue(), 0);
        }

        /** Moves as much of the stack as fits (shrinking it) and returns the amount taken. */
        public int tryInsert(ItemStack stack) {
            if (!canItemBeInBundle(stack)) return 0;
            int taken = Math.min(stack.getCount(), maxToAdd(stack));
            if (taken == 0) return 0;
            weight = weight.add(itemWeight(stack).multiplyBy(Fraction.getFraction(taken, 1)));
            ItemStack moved = stack.copyWithCount(taken);
            stack.shrink(taken);
            for (int i = 0; i < items.size(); i++) {
                ItemStack existing = items.get(i).create();
                if (ItemStack.isSameItemSameComponents(existing, moved)) {
                    existing.grow(moved.getCount());
                    items.remove(i);
                    items.addFirst(ItemStackTemplate.fromNonEmptyStack(existing));
                    return taken;
                }
            }
            items.addFirst(ItemStackTemplate.fromNonEmptyStack(moved));
            return taken;
        }

        public Fraction weight() {
            return weight;
        }

        public BundleContents toImmutable() {
            return new BundleContents(items);
        }
    }
}
