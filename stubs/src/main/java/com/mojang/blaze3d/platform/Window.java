// Stand-in for Mojang's class com.mojang.blaze3d.platform.Window, written for this project.
package com.mojang.blaze3d.platform;

/** The game window. There is no native window here: its handle is 0. */
public final class Window {
    private int width = 854;
    private int height = 480;

    public long handle() {
        return 0L;
    }

    public int getGuiScaledWidth() {
        return width;
    }

    public int getGuiScaledHeight() {
        return height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
