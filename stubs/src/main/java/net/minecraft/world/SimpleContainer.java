// Stand-in for Minecraft's class net.minecraft.world.SimpleContainer, written for this project.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.item.ItemStack;

/** A container backed by a plain list of stacks; setChanged only counts. */
public class SimpleContainer implements Container {
    private final List<ItemStack> items;
    private int changes;

    public SimpleContainer(int size) {
        this.items = new ArrayList<>(Collections.nCopies(size, ItemStack.EMPTY));
    }

    public SimpleContainer(ItemStack... stacks) {
        this.items = new ArrayList<>(List.of(stacks));
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    @Override
    public void setChanged() {
        changes++;
    }

    /** How often setChanged ran (stand-in only). */
    public int changeCount() {
        return changes;
    }

    public List<ItemStack> getItems() {
        return items;
    }
}
