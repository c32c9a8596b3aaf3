// Stand-in for Minecraft's class net.minecraft.SharedConstants, written for this project.
package net.minecraft;

/** Facts about the running game version. */
public final class SharedConstants {
    /** The data version of this stand-in; saves from 4790 are current. */
    public static final int DATA_VERSION = 4790;
    private static final WorldVersion CURRENT = new WorldVersion("cadeditor-standin", "cadeditor-standin",
            new WorldVersion.DataVersion(DATA_VERSION, "main"), true);

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }

    public static boolean isAllowedChatCharacter(int c) {
        return c != 167 && c >= 32 && c != 127;
    }
}
