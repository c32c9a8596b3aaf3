// Stand-in for Mojang's class com.mojang.blaze3d.platform.InputConstants, written for this project.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Key codes and the keyboard state. Codes are SDL scancodes (I = 12, O = 18, left/right control, shift, alt =
 * 224/228, 225/229, 226/230). Which keys are held is set by the host ({@link #setKeyDown}).
 */
public final class InputConstants {
    public static final int KEY_I = 12;
    public static final int KEY_O = 18;
    public static final int KEY_ESCAPE = 41;
    public static final int KEY_LCONTROL = 224;
    public static final int KEY_LSHIFT = 225;
    public static final int KEY_LALT = 226;
    public static final int KEY_RCONTROL = 228;
    public static final int KEY_RSHIFT = 229;
    public static final int KEY_RALT = 230;
    public static final Key UNKNOWN = new Key(-1);

    private static final Set<Integer> DOWN = ConcurrentHashMap.newKeySet();

    private InputConstants() {
    }

    /** A key code. */
    public record Key(int value) {
        public static Key of(int value) {
            return value == -1 ? UNKNOWN : new Key(value);
        }

        public int getValue() {
            return value;
        }
    }

    public static boolean isKeyDown(Window window, int key) {
        return DOWN.contains(key);
    }

    public static boolean isKeyDown(int key) {
        return DOWN.contains(key);
    }

    public static void setKeyDown(int key, boolean down) {
        if (down) DOWN.add(key);
        else DOWN.remove(key);
    }
}
