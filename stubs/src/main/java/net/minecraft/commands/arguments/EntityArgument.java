// Stand-in for Minecraft's class net.minecraft.commands.arguments.EntityArgument, written for this project.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/**
 * An argument naming one player: a player name, a player UUID, or "@s" (the source itself). Selectors with filters
 * are not supported. The name is resolved against the server's player list when the command runs.
 */
public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND =
            new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    public static final SimpleCommandExceptionType ERROR_SELECTORS_NOT_ALLOWED =
            new SimpleCommandExceptionType(new LiteralMessage("Only @s is supported here"));

    /** What was typed: a name, UUID text or "@s". */
    public record Selector(String text) {
        public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
            if (text.equals("@s")) return source.getPlayerOrException();
            var list = source.getServer().getPlayerList();
            ServerPlayer player;
            try {
                player = list.getPlayer(UUID.fromString(text));
            } catch (IllegalArgumentException notUuid) {
                player = list.getPlayerByName(text);
            }
            if (player == null) throw NO_PLAYERS_FOUND.create();
            return player;
        }
    }

    /**
     * single and playersOnly are stored but parse never reads them; Minecraft uses them to refuse
     * selectors that may match several entities or non-players.
     */
    private final boolean single;
    private final boolean playersOnly;

    protected EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument player() {
        return new EntityArgument(true, true);
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, Selector.class).findSinglePlayer(context.getSource());
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        // Any selector but @s is refused here, while Minecraft's argument also parses @p, @a, @r,
        // @e and filters in brackets.
        if (reader.canRead() && reader.peek() == '@') {
            int start = reader.getCursor();
            reader.skip();
            String kind = reader.readUnquotedString();
            if (!kind.equals("s")) {
                reader.setCursor(start);
                throw ERROR_SELECTORS_NOT_ALLOWED.createWithContext(reader);
            }
            return new Selector("@s");
        }
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        if (text.isEmpty()) throw NO_PLAYERS_FOUND.createWithContext(reader);
        return new Selector(text);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Only online player names are suggested, never @s or other selectors, while Minecraft
        // also offers selectors to sources allowed to use them.
        if (context.getSource() instanceof CommandSourceStack source) {
            String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
            for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                String name = player.getGameProfile().name();
                if (name.toLowerCase(Locale.ROOT).startsWith(typed)) builder.suggest(name);
            }
        }
        return builder.buildFuture();
    }

    @Override
    public Collection<String> getExamples() {
        return List.of("Player", "0123", "@s");
    }

    public boolean single() {
        return single;
    }

    public boolean playersOnly() {
        return playersOnly;
    }
}
