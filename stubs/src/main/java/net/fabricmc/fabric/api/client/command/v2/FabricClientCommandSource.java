// Stand-in for Fabric API's interface net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource, written for this project.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/** The source of a client-side command: the client and its player; feedback goes to the chat. */
public interface FabricClientCommandSource {
    Minecraft getClient();

    default LocalPlayer getPlayer() {
        return getClient().player;
    }

    default void sendFeedback(Component message) {
        getClient().gui.hud.getChat().addClientSystemMessage(message);
    }

    default void sendError(Component message) {
        getClient().gui.hud.getChat().addClientSystemMessage(message);
    }
}
