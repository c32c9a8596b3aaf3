// Stand-in for Minecraft's class net.minecraft.world.inventory.PlayerEnderChestContainer, written for this project.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import org.jspecify.annotations.Nullable;

/** A player's ender chest: 27 slots. */
public class PlayerEnderChestContainer extends SimpleContainer {
    public static final int SIZE = 27;

    private final @Nullable Player owner;

    public PlayerEnderChestContainer() {
        this(null);
    }

    public PlayerEnderChestContainer(@Nullable Player owner) {
        super(SIZE);
        this.owner = owner;
    }

    public @Nullable Player owner() {
        return owner;
    }

    @Override
    public boolean stillValid(Player player) {
        // Checks owner identity only; the game checks the ender chest block in use.
        return owner == null || owner == player;
    }
}
