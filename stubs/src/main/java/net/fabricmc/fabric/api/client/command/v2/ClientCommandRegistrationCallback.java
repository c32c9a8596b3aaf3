// Stand-in for Fabric API's interface net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback, written for this project.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.commands.CommandBuildContext;

/**
 * Registers client-side commands. The dispatcher's sources are {@link FabricClientCommandSource}s; it is typed with
 * Object here, since the project passes it on as a {@code CommandDispatcher<Object>}. Nothing fires the event here:
 * the host does, through invoker(), and runs the commands typed by the player on that dispatcher.
 */
@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = EventFactory.createArrayBacked(ClientCommandRegistrationCallback.class,
            listeners -> (dispatcher, registryAccess) -> {
                for (ClientCommandRegistrationCallback listener : listeners) listener.register(dispatcher, registryAccess);
            });

    void register(CommandDispatcher<Object> dispatcher, CommandBuildContext registryAccess);
}
