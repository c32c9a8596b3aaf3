// Stand-in for Paper's interface io.papermc.paper.command.brigadier.Commands, written for this project.
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.Set;
import org.jspecify.annotations.Nullable;

/** The registrar of the COMMANDS lifecycle event: adds plugin commands to the server's command tree. */
public interface Commands {
    /** Registers the node as a root command; returns the labels registered. */
    Set<String> register(LiteralCommandNode<CommandSourceStack> node, @Nullable String description);
}
