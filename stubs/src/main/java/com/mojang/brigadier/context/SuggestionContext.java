// Stand-in for Mojang's brigadier class com.mojang.brigadier.context.SuggestionContext, written for this project.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/** The parent node whose children are offered, and the input position where the offered word starts. */
public class SuggestionContext<S> {
    public final CommandNode<S> parent;
    public final int startPos;

    public SuggestionContext(CommandNode<S> parent, int startPos) {
        this.parent = parent;
        this.startPos = startPos;
    }
}
