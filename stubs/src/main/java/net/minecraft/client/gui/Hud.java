// Stand-in for Minecraft's class net.minecraft.client.gui.Hud, written for this project.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;

/** The in-game overlay; here only its chat. */
public class Hud {
    private final ChatComponent chat = new ChatComponent();

    public ChatComponent getChat() {
        return chat;
    }
}
