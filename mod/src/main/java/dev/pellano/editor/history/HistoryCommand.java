/*
 * Builds and registers a Brigadier command tree under "cadeditor" with a "history" branch and a
 * "permissions" branch. Every executing node goes through run, which picks the message language
 * from the source, builds an EditorHistory.Actor and turns thrown history and parse errors into
 * failure messages. The requires predicates only hide branches from sources lacking a node, and
 * EditorHistory may still refuse an action by throwing HistoryDenied. Query text for list, search
 * and purge is parsed by HistoryQuery.parse against the current clock and the system zone. The
 * permissions branch prints every EditorPermission for one player as allowed or refused under the
 * current EditorPolicy.
 */
package dev.pellano.editor.history;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorPermission;
import dev.pellano.editor.EditorPolicy;
import dev.pellano.editor.platform.Platform;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

/**
 * Le commande {@code /cadeditor history} e {@code /cadeditor permissions}.
 *
 * <p>Ogni ramo è gated dai nodi {@link EditorPermission} e ogni azione passa da
 * {@link EditorHistory}.
 */
public final class HistoryCommand {

    /**
     * Records per page, used both as the page size passed to EditorHistory.list and as the divisor
     * for the page count.
     */
    private static final int PAGE = 10;
    /**
     * Formatted in the system default zone by time(), the same zone used to parse query dates.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private HistoryCommand() {}

    /**
     * Hands the full tree to the platform's command callback, which registers it on whatever
     * dispatcher it supplies.
     */
    public static void register() {
        Platform.get().onCommands(dispatcher -> dispatcher.register(tree()));
    }

    /**
     * Package-visible so the tree can be built without going through Platform; each requires
     * predicate calls can(), which builds a fresh actor every time it is evaluated.
     */
    static LiteralArgumentBuilder<CommandSourceStack> tree() {
        // Bare "history" and "history list" both show page 1 unfiltered; "list" takes a query only
        // after a page number, while "search" is list with page 1 and a query.
        LiteralArgumentBuilder<CommandSourceStack> history = Commands.literal("history")
                // Visibile a chi può vedere i propri record o tutti.
                .requires(s -> can(s, EditorPermission.HISTORY_OWN)
                        || can(s, EditorPermission.HISTORY_VIEW))
                .executes(c -> list(c, 1, ""))
                .then(Commands.literal("list")
                        .executes(c -> list(c, 1, ""))
                        .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                .executes(c -> list(c, IntegerArgumentType.getInteger(c, "page"), ""))
                                .then(Commands.argument("query", StringArgumentType.greedyString())
                                        .executes(c -> list(c, IntegerArgumentType.getInteger(c, "page"),
                                                StringArgumentType.getString(c, "query"))))))
                .then(Commands.literal("search")
                        .then(Commands.argument("query", StringArgumentType.greedyString())
                                .executes(c -> list(c, 1, StringArgumentType.getString(c, "query")))))
                .then(Commands.literal("view")
                        .then(Commands.argument("id", LongArgumentType.longArg(1))
                                .executes(HistoryCommand::view)))
                .then(Commands.literal("add")
                        .requires(s -> can(s, EditorPermission.HISTORY_EDIT))
                        .then(Commands.argument("note", StringArgumentType.greedyString())
                                .executes(c -> run(c, a -> {
                                    // The new record's id comes back from addNote and is echoed in
                                    // the confirmation.
                                    HistoryRecord r = EditorHistory.addNote(a, "",
                                            StringArgumentType.getString(c, "note"), List.of());
                                    return tr("cadeditor.message.history.added", r.id);
                                }))))
                .then(Commands.literal("note")
                        .requires(s -> can(s, EditorPermission.HISTORY_EDIT))
                        .then(Commands.argument("id", LongArgumentType.longArg(1))
                                .then(Commands.argument("note", StringArgumentType.greedyString())
                                        .executes(c -> run(c, a -> {
                                            // Passes null for the tag list, while tag() passes
                                            // null for the note, so each sub-command supplies only
                                            // its own field to edit.
                                            String note = StringArgumentType.getString(c, "note");
                                            // "-" cancella la nota
                                            HistoryRecord r = EditorHistory.edit(a,
                                                    LongArgumentType.getLong(c, "id"),
                                                    note.equals("-") ? "" : note, null);
                                            // The id in the reply is the one on the returned
                                            // record.
                                            return tr("cadeditor.message.history.edited", r.id);
                                        })))))
                .then(Commands.literal("tag")
                        .requires(s -> can(s, EditorPermission.HISTORY_EDIT))
                        .then(Commands.argument("id", LongArgumentType.longArg(1))
                                .then(Commands.literal("add")
                                        .then(Commands.argument("tag", StringArgumentType.word())
                                                .executes(c -> tag(c, true))))
                                .then(Commands.literal("remove")
                                        .then(Commands.argument("tag", StringArgumentType.word())
                                                .executes(c -> tag(c, false))))))
                .then(Commands.literal("delete")
                        .requires(s -> can(s, EditorPermission.HISTORY_DELETE))
                        .then(Commands.argument("id", LongArgumentType.longArg(1))
                                .executes(c -> run(c, a -> {
                                    // delete takes a list of ids and returns the ids it actually
                                    // removed; an empty result is reported as not found rather
                                    // than as zero deleted, e.g. id 42 gives [42], reported as 1
                                    // and "#42".
                                    List<Long> done = EditorHistory.delete(a,
                                            List.of(LongArgumentType.getLong(c, "id")));
                                    return done.isEmpty()
                                            ? tr("cadeditor.message.history.notfound",
                                                    LongArgumentType.getLong(c, "id")).withStyle(ChatFormatting.RED)
                                            : tr("cadeditor.message.history.deleted", done.size(),
                                                    "#" + done.getFirst());
                                }))))
                .then(Commands.literal("purge")
                        .requires(s -> can(s, EditorPermission.HISTORY_DELETE))
                        .then(Commands.argument("query", StringArgumentType.greedyString())
                                .executes(c -> run(c, a -> {
                                    // Purge uses the same query language as list, so "purge
                                    // player:steve since:7d" removes what "list 1 player:steve
                                    // since:7d" would show; the reply counts the ids returned.
                                    HistoryQuery q = HistoryQuery.parse(
                                            StringArgumentType.getString(c, "query"),
                                            System.currentTimeMillis(), ZoneId.systemDefault());
                                    return tr("cadeditor.message.history.purged",
                                            EditorHistory.purge(a, q).size());
                                }))));

        // Matrice dei permessi: ogni giocatore vede la propria, la console solo col
        // livello owner. Per un altro giocatore serve il view (la console no).
        LiteralArgumentBuilder<CommandSourceStack> permissions = Commands.literal("permissions")
                .requires(s -> s.getEntity() instanceof ServerPlayer
                        || s.permissions().hasPermission(Permissions.COMMANDS_OWNER))
                .executes(c -> permissions(c, null))
                .then(Commands.argument("player", EntityArgument.player())
                        .requires(s -> !(s.getEntity() instanceof ServerPlayer)
                                || can(s, EditorPermission.HISTORY_VIEW))
                        .executes(c -> permissions(c, EntityArgument.getPlayer(c, "player"))));

        // Both branches hang off the single "cadeditor" literal.
        return Commands.literal("cadeditor").then(history).then(permissions);
    }

    /**
     * Permission checks go through the same Actor that run hands to actions, so visibility and
     * execution use one rule.
     */
    private static boolean can(CommandSourceStack source, EditorPermission permission) {
        return EditorHistory.Actor.of(source).can(permission);
    }

    /**
     * The page argument is 1-based, Brigadier rejects values below 1, and EditorHistory.list
     * receives the zero-based index page - 1.
     */
    private static int list(CommandContext<CommandSourceStack> c, int page, String queryText) {
        return run(c, actor -> {
            HistoryQuery query = HistoryQuery.parse(queryText, System.currentTimeMillis(), ZoneId.systemDefault());
            HistoryStore.Page result = EditorHistory.list(actor, query, page - 1, PAGE);
            CommandSourceStack source = c.getSource();
            // Ceiling division of the total: 25 records give (25 + 9) / 10 = 3 pages; 0 records
            // give 0, raised to 1 so the header reads page 1 of 1.
            int pages = Math.max(1, (result.total() + PAGE - 1) / PAGE);
            // The scope label depends only on HISTORY_VIEW; getString flattens it so it can be
            // passed as a plain argument to the header.
            String scope = tr(actor.can(EditorPermission.HISTORY_VIEW)
                    ? "cadeditor.message.history.scope.all" : "cadeditor.message.history.scope.own").getString();
            // The header goes out before the records, so a page past the last still shows the
            // header followed by the empty message.
            source.sendSuccess(() -> tr("cadeditor.message.history.header", result.total(), page, pages, scope)
                    .withStyle(ChatFormatting.GOLD), false);
            if (result.records().isEmpty()) {
                return tr("cadeditor.message.history.empty").withStyle(ChatFormatting.GRAY);
            }
            for (HistoryRecord record : result.records()) {
                // Each record is sent as its own line; returning null afterwards stops run from
                // sending a further message.
                source.sendSuccess(() -> line(record), false);
            }
            return null;
        });
    }

    /**
     * A missing id is returned as a red message rather than thrown, so run still counts the
     * command as a success and returns 1.
     */
    private static int view(CommandContext<CommandSourceStack> c) {
        return run(c, actor -> {
            long id = LongArgumentType.getLong(c, "id");
            HistoryRecord r = EditorHistory.get(actor, id).orElse(null);
            if (r == null) {
                return tr("cadeditor.message.history.notfound", id).withStyle(ChatFormatting.RED);
            }
            CommandSourceStack source = c.getSource();
            List<Component> lines = new ArrayList<>();
            // After the id, time, actor and action lines, each optional field is added only when
            // it has content.
            lines.add(Component.literal("#" + r.id + " ").withStyle(ChatFormatting.GOLD)
                    .append(outcome(r.outcome)));
            lines.add(tr("cadeditor.message.history.field.time", time(r.time)));
            lines.add(tr("cadeditor.message.history.field.actor", r.actorName, r.actorId));
            lines.add(tr("cadeditor.message.history.field.action", r.action));
            if (!r.target.isEmpty()) lines.add(tr("cadeditor.message.history.field.target", r.target));
            if (!r.code.isEmpty()) lines.add(tr("cadeditor.message.history.field.code", r.code));
            if (!r.node.isEmpty()) lines.add(tr("cadeditor.message.history.field.node", r.node));
            if (!r.requestId.isEmpty()) lines.add(tr("cadeditor.message.history.field.request", r.requestId));
            if (r.detail.size() > 0) lines.add(tr("cadeditor.message.history.field.detail", r.detail.toString()));
            if (!r.note().isEmpty()) lines.add(tr("cadeditor.message.history.field.note", r.note()));
            if (!r.tags().isEmpty())
                lines.add(tr("cadeditor.message.history.field.tags", String.join(", ", r.tags())));
            // An editedAt of 0 or less is read as never edited.
            if (r.editedAt() > 0) lines.add(tr("cadeditor.message.history.field.edited",
                    r.editedBy(), time(r.editedAt())));
            for (Component line : lines) source.sendSuccess(() -> line, false);
            return null;
        });
    }

    /**
     * Unlike view, a missing record is thrown as an IllegalArgumentException carrying the
     * localized not-found text, so run shows it through the invalid-input message and returns 0.
     */
    private static int tag(CommandContext<CommandSourceStack> c, boolean add) {
        return run(c, actor -> {
            long id = LongArgumentType.getLong(c, "id");
            HistoryRecord existing = EditorHistory.get(actor, id).orElseThrow(() ->
                    new IllegalArgumentException(tr("cadeditor.message.history.notfound", id).getString()));
            // Copies the tags into a list owned by this method so adding and removing never touch
            // the record's own list.
            List<String> tags = new ArrayList<>(existing.tags());
            // Lowercased with Locale.ROOT so "Bug" and "bug" are one tag; the word() argument
            // keeps the tag free of spaces.
            String tag = StringArgumentType.getString(c, "tag").toLowerCase(Locale.ROOT);
            if (add) {
                // Adding a tag already present, or removing an absent one, leaves the list
                // unchanged but the edit is still sent.
                if (!tags.contains(tag)) tags.add(tag);
            } else {
                tags.remove(tag);
            }
            EditorHistory.edit(actor, id, null, tags);
            return tr("cadeditor.message.history.edited", id);
        });
    }

    /**
     * With no target the source's own player is used; getPlayerOrException throws
     * CommandSyntaxException for a console, which run reports with its message.
     */
    private static int permissions(CommandContext<CommandSourceStack> c, ServerPlayer target) {
        return run(c, actor -> {
            ServerPlayer player = target != null ? target : c.getSource().getPlayerOrException();
            CommandSourceStack source = c.getSource();
            source.sendSuccess(() -> tr("cadeditor.message.permission.header", player.getGameProfile().name())
                    .withStyle(ChatFormatting.GOLD), false);
            // The policy is read once so every row is judged against the same policy.
            EditorPolicy policy = EditorPolicy.current();
            for (EditorPermission permission : EditorPermission.values()) {
                boolean allowed = policy.allowed(player, permission);
                source.sendSuccess(() -> Component.literal(permission.node + "  ")
                        .append(allowed ? tr("cadeditor.message.permission.allowed").withStyle(ChatFormatting.GREEN)
                                : tr("cadeditor.message.permission.refused").withStyle(ChatFormatting.RED)), false);
            }
            return null;
        });
    }

    /**
     * Returns 1 when the action completes and 0 for every caught failure; a non-null message from
     * the action is sent as success.
     */
    private static int run(CommandContext<CommandSourceStack> c, CommandAction action) {
        CommandSourceStack source = c.getSource();
        String language = source.getEntity() instanceof ServerPlayer player
                ? player.clientInformation().language() : "en_us";
        // The language scope covers the catch blocks too, so failure messages use the same
        // language as the action; non-player sources get "en_us".
        try (var ignored = EditorI18n.forLanguage(language)) {
            try {
                MutableComponent message = action.run(EditorHistory.Actor.of(source));
                if (message != null) source.sendSuccess(() -> message, false);
                return 1;
            } catch (EditorHistory.HistoryDenied e) {
                // I rifiuti si registrano, tranne quelli sul nodo view.
                if (!e.node.equals(EditorPermission.HISTORY_VIEW.node)) {
                    // Denials are recorded under "history.command" with the raw command input and
                    // the refused node, except refusals on the view node.
                    EditorHistory.recordDenied(EditorHistory.Actor.of(source),
                            "history.command", c.getInput(), e.node);
                }
                source.sendFailure(tr("cadeditor.message.permission.denied", e.node));
            } catch (EditorHistory.HistoryUnavailable e) {
                source.sendFailure(tr("cadeditor.message.history.unavailable"));
            } catch (CommandSyntaxException e) {
                // Syntax errors, such as a console with no player, are shown with their own
                // message, untranslated.
                source.sendFailure(Component.literal(e.getMessage()));
            } catch (RuntimeException e) {
                // The specific catches come before this generic one so denials and unavailability
                // keep their own messages; String.valueOf turns a null message into "null".
                source.sendFailure(tr("cadeditor.message.history.invalid", String.valueOf(e.getMessage())));
            }
            return 0;
        }
    }

    /**
     * One-line summary: id, time, actor, action and outcome, then target, tags and note only when
     * non-empty.
     */
    private static Component line(HistoryRecord r) {
        MutableComponent line = Component.literal("#" + r.id + " ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(time(r.time) + " ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(r.actorName + " ").withStyle(ChatFormatting.AQUA))
                .append(Component.literal(r.action + " ").withStyle(ChatFormatting.WHITE))
                .append(outcome(r.outcome));
        if (!r.target.isEmpty()) line.append(Component.literal(" " + r.target).withStyle(ChatFormatting.GRAY));
        if (!r.tags().isEmpty())
            line.append(Component.literal(" [" + String.join(",", r.tags()) + "]")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        if (!r.note().isEmpty()) line.append(Component.literal(" — " + r.note()).withStyle(ChatFormatting.ITALIC));
        return line;
    }

    /**
     * Known outcome codes get a fixed color, any other code is gold, and the label key is built
     * from the code itself.
     */
    private static MutableComponent outcome(String code) {
        ChatFormatting color = switch (code) {
            case "ok" -> ChatFormatting.GREEN;
            case "denied" -> ChatFormatting.RED;
            case "pending", "note" -> ChatFormatting.YELLOW;
            default -> ChatFormatting.GOLD;
        };
        return tr("cadeditor.message.history.outcome." + code).withStyle(color);
    }

    /**
     * Renders epoch milliseconds in the system default zone with the TIME pattern.
     */
    private static String time(long epochMillis) {
        return TIME.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
    }

    /**
     * Resolves the key in the language set by run and wraps it as a literal, so clients receive
     * text already translated on the server.
     */
    private static MutableComponent tr(String key, Object... args) {
        return Component.literal(EditorI18n.tr(key, args));
    }

    @FunctionalInterface
    private interface CommandAction {
        /**
         * May throw CommandSyntaxException, for example from getPlayerOrException or an argument
         * lookup, which run catches.
         */
        MutableComponent run(EditorHistory.Actor actor) throws CommandSyntaxException;
    }
}
