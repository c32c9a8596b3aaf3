// Stand-in for Minecraft's class net.minecraft.client.gui.screens.PauseScreen, written for this project.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The game menu shown when the game is paused. */
public class PauseScreen extends Screen {
    public PauseScreen() {
        super(Component.translatable("menu.game"));
    }
}
