// Stand-in for Minecraft's class net.minecraft.client.gui.Font, written for this project.
package net.minecraft.client.gui;

/** The game font. No glyph metrics here: every character is 6 pixels wide, lines are 9 high. */
public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * 6;
    }
}
