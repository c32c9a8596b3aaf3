/*
 * Computes new slot lists from copies of the caller's stacks, returning lists of the same length
 * and order. give fills empty slots in order and packs any overflow into containers that take the
 * last slot used. clear recursively removes kit-owned stacks from slots, container contents and
 * bundle contents. Recursion stops below depth 16.
 */
package dev.pellano.editor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.ShulkerBoxBlock;

/**
 * Plans player-inventory changes for the test kit: places specimens into free slots, packs the
 * overflow into containers, and removes test kit stacks again. The caller applies the result.
 */
final class TestKitInventory {
    private TestKitInventory() {
    }

    static List<ItemStack> give(List<ItemStack> inventory, List<TestKit.Specimen> kit, HolderLookup.Provider registries) {
        var plan = new ArrayList<ItemStack>();
        inventory.forEach(stack -> plan.add(stack.copy()));
        var free = new ArrayList<Integer>();
        for (int i = 0; i < plan.size(); i++) if (plan.get(i).isEmpty()) free.add(i);
        // With no empty slot there is nowhere to put even a container, so give fails before
        // changing anything.
        if (free.isEmpty()) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.testkitinventory.527535ab75"));

        // Reserve the final empty slot when overflow containers must be added.
        int direct = kit.size() <= free.size() ? kit.size() : free.size() - 1;
        for (int i = 0; i < direct; i++) plan.set(free.get(i), kit.get(i).stack().copy());
        if (direct < kit.size()) {
            var overflow = kit.subList(direct, kit.size()).stream().map(specimen -> specimen.stack().copy()).toList();
            var boxes = new ArrayList<ItemStack>();
            // Chunks hold at most 27 stacks. 60 overflow stacks make chunks of 27, 27 and 6,
            // giving three boxes labelled 1, 2 and 3.
            for (int start = 0; start < overflow.size(); start += 27) {
                var chunk = overflow.subList(start, Math.min(start + 27, overflow.size()));
                boolean containsShulker = chunk.stream().anyMatch(stack -> stack.getItem() instanceof BlockItem block
                        && block.getBlock() instanceof ShulkerBoxBlock);
                // A shulker box cannot hold another shulker box, so such a chunk goes into a barrel.
                boxes.add(box(chunk, containsShulker, EditorI18n.tr("cadeditor.message.testkitinventory.6104fe6e1a", boxes.size() + 1), registries));
            }
            // Several overflow boxes are packed into one outer barrel.
            ItemStack packed = boxes.size() == 1 ? boxes.getFirst()
                    : box(boxes, true, EditorI18n.tr("cadeditor.message.testkitinventory.87c19bc4cd"), registries);
            // free.get(direct) always exists here, because direct is free.size() - 1 whenever
            // overflow occurs.
            plan.set(free.get(direct), packed);
        }
        return List.copyOf(plan);
    }

    private static ItemStack box(List<ItemStack> contents, boolean barrel, String label, HolderLookup.Provider registries) {
        // The contents go into the CONTAINER component. TestKit.markTree then applies the label
        // from depth 0, and TestKit.roundTrip runs with the registries before the box is returned.
        var stack = new ItemStack(barrel ? Items.BARREL : Items.SHULKER_BOX);
        stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(contents));
        TestKit.markTree(stack, label, 0);
        TestKit.roundTrip(stack, registries);
        return stack;
    }

    /** Removes test kit stacks; a test kit container that still holds other items is kept. */
    static List<ItemStack> clear(List<ItemStack> inventory) {
        // Each slot maps to exactly one result, keeping the list aligned with the caller's slot
        // indices.
        return inventory.stream().map(stack -> clearStack(stack, 0)).toList();
    }

    private static ItemStack clearStack(ItemStack source, int depth) {
        // Empty stacks and anything nested deeper than 16 levels are copied unchanged, which
        // bounds the recursion.
        if (source.isEmpty() || depth > 16) return source.copy();
        var result = source.copy();
        boolean retainedContents = false;
        var container = result.get(DataComponents.CONTAINER);
        if (container != null) {
            var before = ContainerCopies.copies(container).toList();
            // Container children keep their positions, and cleared ones stay as empty stacks. The
            // bundle branch below filters empties out, because fromNonEmptyStack needs non-empty
            // stacks.
            var children = before.stream().map(stack -> clearStack(stack, depth + 1)).toList();
            retainedContents |= children.stream().anyMatch(stack -> !stack.isEmpty());
            // The component is rewritten only when some child actually changed.
            if (!sameStacks(before, children)) result.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(children));
        }
        var bundle = result.get(DataComponents.BUNDLE_CONTENTS);
        if (bundle != null) {
            var before = ContainerCopies.copies(bundle).toList();
            var children = before.stream().map(stack -> clearStack(stack, depth + 1)).filter(stack -> !stack.isEmpty()).toList();
            retainedContents |= !children.isEmpty();
            if (!sameStacks(before, children)) result.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(
                    children.stream().map(ItemStackTemplate::fromNonEmptyStack).toList()));
        }
        // A kit-owned stack disappears unless something survived inside it. For example, an owned
        // barrel that also holds a player's item is kept, holding only that item.
        return TestKit.owned(source) && !retainedContents ? ItemStack.EMPTY : result;
    }

    private static boolean sameStacks(List<ItemStack> left, List<ItemStack> right) {
        // A size mismatch occurs when bundle entries were filtered out, and it counts as a change.
        if (left.size() != right.size()) return false;
        for (int i = 0; i < left.size(); i++) if (!ItemStack.matches(left.get(i), right.get(i))) return false;
        return true;
    }
}
