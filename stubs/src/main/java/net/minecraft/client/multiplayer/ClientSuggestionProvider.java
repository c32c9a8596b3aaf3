// Stand-in for Minecraft's class net.minecraft.client.multiplayer.ClientSuggestionProvider, written for this project.
package net.minecraft.client.multiplayer;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.server.permissions.PermissionSet;

/**
 * The command source of the client's copy of the command tree. Arguments whose suggestions only the server knows
 * ask through {@link #customSuggestion}; here the server's answer comes from the connection's suggestion sink
 * (empty when none is set).
 */
public class ClientSuggestionProvider {
    private final ClientPacketListener connection;
    private final Minecraft minecraft;
    private final PermissionSet permissions;

    public ClientSuggestionProvider(ClientPacketListener connection, Minecraft minecraft, PermissionSet permissions) {
        this.connection = connection;
        this.minecraft = minecraft;
        this.permissions = permissions;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public CompletableFuture<Suggestions> customSuggestion(CommandContext<?> context) {
        return connection.requestServerSuggestions(context.getInput());
    }
}
