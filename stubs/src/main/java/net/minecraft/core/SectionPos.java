// Stand-in for Minecraft's class net.minecraft.core.SectionPos, written for this project.
package net.minecraft.core;

/** Coordinates of 16-block sections; only the conversions this project uses. */
public final class SectionPos {
    private SectionPos() {
    }

    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }

    public static int blockToSectionCoord(double block) {
        return (int) Math.floor(block) >> 4;
    }

    public static int sectionToBlockCoord(int section) {
        return section << 4;
    }
}
