// Stand-in for Minecraft's interface net.minecraft.server.permissions.PermissionSet, written for this project.
package net.minecraft.server.permissions;

/** What a player or command source is allowed to do. */
public interface PermissionSet {
    PermissionSet NO_PERMISSIONS = permission -> false;
    PermissionSet ALL_PERMISSIONS = permission -> true;

    boolean hasPermission(Permission permission);
}
