// Stand-in for Minecraft's class net.minecraft.client.KeyboardHandler, written for this project.
package net.minecraft.client;

/** Keyboard input; here only the clipboard, kept in memory. */
public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text == null ? "" : text;
    }
}
