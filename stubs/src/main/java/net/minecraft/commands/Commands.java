// Stand-in for Minecraft's class net.minecraft.commands.Commands, written for this project.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The server's command tree, the builders for it, and running one command line for a source. */
public class Commands {
    private static final Logger LOGGER = LoggerFactory.getLogger(Commands.class);

    /** Which servers a command set is for (passed to command registration callbacks). */
    public enum CommandSelection {
        ALL(true, true),
        DEDICATED(false, true),
        INTEGRATED(true, false);

        public final boolean includeIntegrated;
        public final boolean includeDedicated;

        CommandSelection(boolean includeIntegrated, boolean includeDedicated) {
            this.includeIntegrated = includeIntegrated;
            this.includeDedicated = includeDedicated;
        }
    }

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The tree starts with the game's own commands (the ones this project sends; see VanillaCommands). */
    public Commands() {
        net.minecraft.server.commands.VanillaCommands.register(dispatcher);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /**
     * Runs one command line (a leading "/" is dropped). Syntax errors and unexpected errors are reported to the source
     * as failures. Returns the command's result, or 0 when it failed.
     */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException error) {
            source.sendFailure(Component.literal(error.getMessage()));
            return 0;
        } catch (RuntimeException error) {
            LOGGER.error("Command exception: /{}", line, error);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: "
                    + error.getMessage()));
            return 0;
        }
    }
}
