// Stand-in for Minecraft's class net.minecraft.client.gui.screens.inventory.AbstractContainerScreen, written for this project.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import org.jspecify.annotations.Nullable;

/**
 * A screen over a container menu. {@code hoveredSlot} is the slot under the mouse (public here, as the project reads
 * it from outside; the host sets it with {@link #hover}).
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected final Inventory playerInventory;
    public @Nullable Slot hoveredSlot;

    protected AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventory = playerInventory;
    }

    public T getMenu() {
        return menu;
    }

    /** Puts the mouse over a slot of the menu (its index in the menu), or over none with -1. */
    public void hover(int menuSlot) {
        hoveredSlot = menuSlot < 0 ? null : menu.getSlot(menuSlot);
    }

    @Override
    public void onClose() {
        if (minecraft != null && minecraft.player != null) minecraft.player.closeContainer();
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
