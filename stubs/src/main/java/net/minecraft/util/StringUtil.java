// Stand-in for Minecraft's class net.minecraft.util.StringUtil, written for this project.
package net.minecraft.util;

/** Text checks for chat and player names. */
public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isAllowedChatCharacter(int c) {
        return c != 167 && c >= 32 && c != 127;
    }

    /** At most 16 characters, each a printable ASCII character other than a space. */
    public static boolean isValidPlayerName(String name) {
        if (name.length() > 16) return false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c <= 32 || c >= 127) return false;
        }
        return true;
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }
}
