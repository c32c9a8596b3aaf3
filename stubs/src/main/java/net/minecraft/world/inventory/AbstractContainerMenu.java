// Stand-in for Minecraft's class net.minecraft.world.inventory.AbstractContainerMenu, written for this project.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * An open menu: its id and slots. Broadcasting keeps a copy of what the client was last told and bumps the state id
 * when anything differs; nothing is sent anywhere.
 */
public abstract class AbstractContainerMenu {
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;
    private int broadcasts;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public abstract boolean stillValid(Player player);

    /** Records the slots that changed since the last broadcast; returns nothing, sends nothing. */
    public void broadcastChanges() {
        boolean changed = false;
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (!ItemStack.matches(now, remoteSlots.get(i))) {
                remoteSlots.set(i, now.copy());
                changed = true;
            }
        }
        if (changed) incrementStateId();
        broadcasts++;
    }

    public void sendAllDataToRemote() {
        for (int i = 0; i < slots.size(); i++) remoteSlots.set(i, slots.get(i).getItem().copy());
        incrementStateId();
        broadcasts++;
    }

    /** The copy of slot {@code index} as last broadcast (stand-in only). */
    public ItemStack remoteItem(int index) {
        return remoteSlots.get(index);
    }

    /** How many broadcasts ran (stand-in only). */
    public int broadcastCount() {
        return broadcasts;
    }

    public int getStateId() {
        return stateId;
    }

    public int incrementStateId() {
        stateId = (stateId + 1) & 32767;
        return stateId;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack carried) {
        this.carried = carried;
    }

    public void removed(Player player) {
    }
}
