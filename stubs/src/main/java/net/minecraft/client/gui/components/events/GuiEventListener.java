// Stand-in for Minecraft's interface net.minecraft.client.gui.components.events.GuiEventListener, written for this project.
package net.minecraft.client.gui.components.events;

/** Something on a screen that receives input. */
public interface GuiEventListener {
    default boolean isFocused() {
        return false;
    }
}
