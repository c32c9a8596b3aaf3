// Stand-in for Minecraft's class net.minecraft.client.gui.GuiGraphicsExtractor, written for this project.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

/** Collects what a screen draws in a frame (kept as text lines, for inspection). Nothing is drawn here. */
public class GuiGraphicsExtractor {
    private final List<String> drawn = new ArrayList<>();

    public void fill(int x0, int y0, int x1, int y1, int color) {
        drawn.add("fill " + x0 + "," + y0 + "," + x1 + "," + y1 + " #" + Integer.toHexString(color));
    }

    public void text(Font font, String text, int x, int y, int color) {
        drawn.add("text " + x + "," + y + " " + text);
    }

    public List<String> drawn() {
        return List.copyOf(drawn);
    }
}
