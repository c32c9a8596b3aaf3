// Stand-in for Minecraft's record net.minecraft.server.level.ClientInformation, written for this project.
package net.minecraft.server.level;

/** What a client told the server about itself; here its language ("en_us") and view distance. */
public record ClientInformation(String language, int viewDistance) {
    public static final int MAX_LANGUAGE_LENGTH = 16;

    public ClientInformation(String language) {
        this(language, 8);
    }

    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 2);
    }
}
