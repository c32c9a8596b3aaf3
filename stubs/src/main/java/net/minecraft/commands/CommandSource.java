// Stand-in for Minecraft's interface net.minecraft.commands.CommandSource, written for this project.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Where a command's messages go: a player, the console, or anything the caller supplies. */
public interface CommandSource {
    CommandSource NULL = message -> {
    };

    void sendSystemMessage(Component message);

    default boolean acceptsSuccess() {
        return true;
    }

    default boolean acceptsFailure() {
        return true;
    }

    default boolean shouldInformAdmins() {
        return false;
    }
}
