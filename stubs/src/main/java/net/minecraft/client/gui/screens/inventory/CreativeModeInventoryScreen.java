// Stand-in for Minecraft's class net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen, written for this project.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;

/**
 * The creative inventory. On its inventory tab the player's inventory is shown through this screen's own slot
 * objects (over the same container), so a hovered slot is not one of the inventory menu's slots.
 */
public class CreativeModeInventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    private boolean inventoryOpen = true;

    public CreativeModeInventoryScreen(Player player) {
        super(player.inventoryMenu, player.getInventory(), Component.empty());
    }

    public boolean isInventoryOpen() {
        return inventoryOpen;
    }

    public void setInventoryOpen(boolean open) {
        this.inventoryOpen = open;
    }

    /** Puts the mouse over the screen's own slot for a player inventory index (inventory tab). */
    public void hoverInventory(int inventoryIndex) {
        hoveredSlot = new Slot(playerInventory, inventoryIndex, 0, 0);
    }
}
