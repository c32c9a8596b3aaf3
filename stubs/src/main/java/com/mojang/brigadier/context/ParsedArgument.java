// Stand-in for Mojang's brigadier class com.mojang.brigadier.context.ParsedArgument, written for this project.
package com.mojang.brigadier.context;

/** An argument value together with the span of input it was read from. */
public class ParsedArgument<S, T> {
    private final StringRange range;
    private final T result;

    public ParsedArgument(int start, int end, T result) {
        this.range = StringRange.between(start, end);
        this.result = result;
    }

    public StringRange getRange() {
        return range;
    }

    public T getResult() {
        return result;
    }
}
