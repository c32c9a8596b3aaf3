// Stand-in for Bukkit's class org.bukkit.permissions.PermissionAttachment, written for this project.
package org.bukkit.permissions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Permission nodes set on one player (by a plugin): a node set here is granted or denied as its value says. */
public class PermissionAttachment {
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();

    /** Sets the node (names are not case-sensitive) to the value. */
    public void setPermission(String name, boolean value) {
        permissions.put(name.toLowerCase(Locale.ROOT), value);
    }

    /** The nodes set here, by lower-case name. */
    public Map<String, Boolean> getPermissions() {
        return Collections.unmodifiableMap(permissions);
    }
}
