// Stand-in for Mojang's brigadier class com.mojang.brigadier.suggestion.Suggestion, written for this project.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;
import java.util.Objects;

/** A text to put in place of a span of the input, with an optional tooltip. */
public class Suggestion implements Comparable<Suggestion> {
    private final StringRange range;
    private final String text;
    private final Message tooltip;

    public Suggestion(StringRange range, String text) {
        this(range, text, null);
    }

    public Suggestion(StringRange range, String text, Message tooltip) {
        this.range = range;
        this.text = text;
        this.tooltip = tooltip;
    }

    public StringRange getRange() {
        return range;
    }

    public String getText() {
        return text;
    }

    public Message getTooltip() {
        return tooltip;
    }

    /** The input with this suggestion's span replaced by its text. */
    public String apply(String input) {
        return input.substring(0, range.getStart()) + text + input.substring(range.getEnd());
    }

    /** The same replacement, stated over the wider span {@code wide} of {@code command}. */
    public Suggestion expand(String command, StringRange wide) {
        if (wide.equals(range)) {
            return this;
        }
        String widened = command.substring(wide.getStart(), range.getStart()) + text
                + command.substring(range.getEnd(), wide.getEnd());
        return new Suggestion(wide, widened, tooltip);
    }

    @Override
    public int compareTo(Suggestion other) {
        return text.compareToIgnoreCase(other.text);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Suggestion s && s.range.equals(range) && s.text.equals(text)
                && Objects.equals(s.tooltip, tooltip);
    }

    @Override
    public int hashCode() {
        return Objects.hash(range, text, tooltip);
    }

    @Override
    public String toString() {
        return "Suggestion{" + range + ", '" + text + "'}";
    }
}
