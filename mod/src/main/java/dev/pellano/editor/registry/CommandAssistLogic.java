package dev.pellano.editor.registry;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.Message;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/**
 * Pure Brigadier logic for the code editor's command mode.
 *
 * <p>Brigadier is the parser and the suggester here: the real dispatcher's parse results and suggestions are handed to
 * the editor. Everything is a plain function over the dispatcher and the source type.
 */
final class CommandAssistLogic {

    /** Longest command text that is checked or completed. */
    static final int MAX_LENGTH = 32_767;

    /** Maximum number of suggestions returned. */
    static final int MAX_SUGGESTIONS = 80;

    enum Status { OK, ERROR, INCOMPLETE, EMPTY, UNCHECKED }

    /**
     * One parse verdict. {@code start} is in full-text coordinates (including a leading slash), or -1 when none applies;
     * {@code root} is the command's root literal when the text was long enough and non-blank.
     */
    record Check(Status status, String message, int start, String reason, String root) {
    }

    /** One completion; {@code from}/{@code to} span the range the text replaces, in full-text coordinates. */
    record Hint(String text, int from, int to, String tooltip) {
    }

    private CommandAssistLogic() {
    }

    /** Offset of the command body: 1 when the editable text still carries a leading slash, else 0. */
    static int offset(String text) {
        return text.startsWith("/") ? 1 : 0;
    }

    /**
     * Parses {@code text} (leading slash optional) as a chat line would, without executing it.
     *
     * <p>A root literal that is not registered in the dispatcher is reported {@link Status#UNCHECKED} with reason
     * {@code unknown_root} rather than as an error, leaving the policy to the caller.
     */
    static <S> Check check(CommandDispatcher<S> dispatcher, S source, String text,
                           Function<CommandSyntaxException, String> messages, String incompleteMessage) {
        // The length cap is measured on the full text, slash included.
        if (text.length() > MAX_LENGTH) {
            return new Check(Status.UNCHECKED, "", -1, "too_long", null);
        }
        int offset = offset(text);
        String command = text.substring(offset);
        if (command.isBlank()) {
            return new Check(Status.EMPTY, "", -1, null, null);
        }
        String root = rootLiteral(command);
        // An unregistered root is checked before parsing. In that case start points at the command
        // body (after any slash) and root is still reported.
        if (dispatcher.getRoot().getChild(root) == null) {
            return new Check(Status.UNCHECKED, "", offset, "unknown_root", root);
        }
        ParseResults<S> parse = dispatcher.parse(new StringReader(command), source);
        CommandSyntaxException error = parseException(parse);
        if (error != null) {
            // The parser's cursor is in body coordinates, so it is shifted by the slash and
            // clamped to the body. For example, "/give x" with an error at 5 reports 6. A negative
            // cursor stays -1.
            int cursor = error.getCursor() < 0 ? -1 : offset + Math.min(error.getCursor(), command.length());
            return new Check(Status.ERROR, messages.apply(error), cursor, null, root);
        }
        CommandContextBuilder<S> last = parse.getContext().getLastChild();
        // The parse ended on a node that cannot run by itself. The problem is reported at the end
        // of the text.
        if (last.getCommand() == null) {
            return new Check(Status.INCOMPLETE, incompleteMessage, text.length(), null, root);
        }
        return new Check(Status.OK, "", -1, null, root);
    }

    /** The single error a chat line would report, or null when the line parsed cleanly enough to reach execution. */
    static <S> CommandSyntaxException parseException(ParseResults<S> parse) {
        // An exhausted reader counts as success even when the parse recorded exceptions on other
        // branches.
        if (!parse.getReader().canRead()) {
            return null; // Fully consumed: runnable, though the command decides whether more is required.
        }
        // Only a single recorded exception is specific enough to report. Otherwise the error is
        // unknown command if no node matched, or unknown argument after a partial match.
        if (parse.getExceptions().size() == 1) {
            return parse.getExceptions().values().iterator().next();
        }
        return parse.getContext().getRange().isEmpty()
                ? CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(parse.getReader())
                : CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().createWithContext(parse.getReader());
    }

    /** The command's root literal: everything before the first space. */
    static String rootLiteral(String command) {
        // Only a plain space ends the root. For example, "give" alone is its own root.
        int space = command.indexOf(' ');
        return space < 0 ? command : command.substring(0, space);
    }

    /**
     * Suggestions for the caret at full-text {@code cursor} (leading slash included). The returned future may complete
     * later when a suggester is asynchronous.
     */
    static <S> CompletableFuture<List<Hint>> suggest(CommandDispatcher<S> dispatcher, S source, String text, int cursor,
                                                     Function<Message, String> tooltips) {
        if (text.length() > MAX_LENGTH) {
            return CompletableFuture.completedFuture(List.of());
        }
        int offset = offset(text);
        String command = text.substring(offset);
        // The caret is mapped into body coordinates and clamped. For "/tp", cursor 0 becomes 0 and
        // cursor 10 becomes 2.
        int at = Math.max(0, Math.min(command.length(), cursor - offset));
        ParseResults<S> parse = dispatcher.parse(new StringReader(command), source);
        return dispatcher.getCompletionSuggestions(parse, at).thenApply(suggestions -> hints(suggestions, offset, tooltips));
    }

    static List<Hint> hints(Suggestions suggestions, int offset, Function<Message, String> tooltips) {
        List<Hint> out = new ArrayList<>();
        for (Suggestion s : suggestions.getList()) {
            // Suggestions beyond MAX_SUGGESTIONS are dropped in Brigadier's order. Their ranges
            // are shifted back to full-text coordinates.
            if (out.size() >= MAX_SUGGESTIONS) {
                break;
            }
            String tooltip = s.getTooltip() == null ? null : tooltips.apply(s.getTooltip());
            out.add(new Hint(s.getText(), offset + s.getRange().getStart(), offset + s.getRange().getEnd(), tooltip));
        }
        return out;
    }
}
