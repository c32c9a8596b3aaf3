// Stand-in for Minecraft's enum net.minecraft.server.permissions.PermissionLevel, written for this project.
package net.minecraft.server.permissions;

/** The five operator levels, 0 (everyone) to 4 (owner). */
public enum PermissionLevel {
    ALL(0),
    MODERATORS(1),
    GAMEMASTERS(2),
    ADMINS(3),
    OWNERS(4);

    private final int id;

    PermissionLevel(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    public boolean isEqualOrHigherThan(PermissionLevel other) {
        return id >= other.id;
    }

    /** Levels outside 0..4 are clamped into that range. */
    public static PermissionLevel byId(int id) {
        return values()[Math.max(0, Math.min(4, id))];
    }
}
