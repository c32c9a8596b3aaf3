// Stand-in for Minecraft's interface net.minecraft.util.FormattedCharSink, written for this project.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Receives styled code points one by one; returning false stops the walk. */
@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int index, Style style, int codepoint);
}
