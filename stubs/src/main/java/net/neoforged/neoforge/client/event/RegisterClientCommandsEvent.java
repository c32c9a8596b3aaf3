// Stand-in for NeoForge's class net.neoforged.neoforge.client.event.RegisterClientCommandsEvent, written for this project.
package net.neoforged.neoforge.client.event;

import com.mojang.brigadier.CommandDispatcher;
import net.neoforged.bus.api.Event;

/** Posted on the game bus when the client builds its own command tree; commands added here run on the client. */
public class RegisterClientCommandsEvent extends Event {
    private final CommandDispatcher<Object> dispatcher;

    public RegisterClientCommandsEvent(CommandDispatcher<Object> dispatcher) {
        this.dispatcher = dispatcher;
    }

    public CommandDispatcher<Object> getDispatcher() {
        return dispatcher;
    }
}
