// Stand-in for Minecraft's class net.minecraft.client.gui.Gui, written for this project.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import org.jspecify.annotations.Nullable;

/** The game's GUI: the current screen (the same as {@code Minecraft.screen}) and the HUD. */
public class Gui {
    private final Minecraft minecraft;
    public final Hud hud = new Hud();

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public @Nullable Screen screen() {
        return minecraft.screen;
    }

    public void setScreen(@Nullable Screen screen) {
        minecraft.setScreen(screen);
    }
}
