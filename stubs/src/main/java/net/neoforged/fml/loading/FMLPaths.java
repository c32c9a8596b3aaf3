// Stand-in for FML's enum net.neoforged.fml.loading.FMLPaths, written for this project.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** The game's directories: the game directory ("." until set) and its "config" child. */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static volatile Path gameDir = Path.of(".");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return relative.isEmpty() ? gameDir : gameDir.resolve(relative);
    }

    /** Sets the game directory; the others follow it (stand-in only). */
    public static void setGameDir(Path dir) {
        gameDir = dir;
    }
}
