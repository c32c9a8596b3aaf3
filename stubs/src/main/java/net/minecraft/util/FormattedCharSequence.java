// Stand-in for Minecraft's interface net.minecraft.util.FormattedCharSequence, written for this project.
package net.minecraft.util;

/** Styled text that can be walked code point by code point. */
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);
}
