// Stand-in for Minecraft's interface net.minecraft.server.permissions.Permission, written for this project.
package net.minecraft.server.permissions;

/** Something a permission set may grant; here only "at least this command level". */
public interface Permission {
    /** Granted when the holder's command level is at least {@code level}. */
    record HasCommandLevel(PermissionLevel level) implements Permission {
        public HasCommandLevel {
            if (level == null) throw new NullPointerException("level");
        }
    }
}
