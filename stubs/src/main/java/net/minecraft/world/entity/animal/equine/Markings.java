// Stand-in for Minecraft's enum net.minecraft.world.entity.animal.equine.Markings, written for this project.
package net.minecraft.world.entity.animal.equine;

public enum Markings {
    NONE, WHITE, WHITE_FIELD, WHITE_DOTS, BLACK_DOTS;

    public int getId() { return ordinal(); }

    public static Markings byId(int id) { return id >= 0 && id < values().length ? values()[id] : NONE; }
}
