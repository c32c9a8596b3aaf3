// Stand-in for Minecraft's interface net.minecraft.WorldVersion, written for this project.
package net.minecraft;

/** The game version: its name and the data version its saves carry. */
public record WorldVersion(String id, String name, DataVersion dataVersion, boolean stable) {
    /** A save format version number and series. */
    public record DataVersion(int version, String series) {
    }
}
