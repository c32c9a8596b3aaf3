// Stand-in for Minecraft's enum net.minecraft.server.packs.PackType, written for this project.
package net.minecraft.server.packs;

/** Client resources (assets/) or server data (data/). */
public enum PackType {
    CLIENT_RESOURCES("assets"),
    SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }
}
