// Stand-in for Minecraft's class net.minecraft.client.gui.screens.TitleScreen, written for this project.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The title screen. */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }
}
