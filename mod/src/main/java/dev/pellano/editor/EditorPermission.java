/*
 * Lists the editor's permissions. Each pairs a dotted node string with a Default tier as its
 * fallback. byNode looks a permission up from its node, and key gives the node without its
 * "cadeditor." prefix.
 */
package dev.pellano.editor;

import java.util.Locale;

public enum EditorPermission {
    USE("cadeditor.use", Default.EVERYONE),
    ITEM_EDIT("cadeditor.item.edit", Default.ADMIN),
    ITEM_CREATIVE("cadeditor.item.creative", Default.CREATIVE_ITEMS),
    ITEM_BYPASS("cadeditor.item.bypass", Default.ADMIN),
    WORLD_READ("cadeditor.world.read", Default.CREATIVE_WORLD),
    WORLD_EDIT("cadeditor.world.edit", Default.CREATIVE_WORLD),
    PLAYER_EDIT("cadeditor.player.edit", Default.ADMIN),
    PLAYER_OFFLINE("cadeditor.player.offline", Default.ADMIN),
    VAULT_GIVE("cadeditor.vault.give", Default.ADMIN),
    TESTKIT("cadeditor.testkit", Default.CREATIVE_ITEMS),
    HISTORY_OWN("cadeditor.history.own", Default.EVERYONE),
    HISTORY_VIEW("cadeditor.history.view", Default.ADMIN),
    HISTORY_EDIT("cadeditor.history.edit", Default.ADMIN),
    HISTORY_DELETE("cadeditor.history.delete", Default.OWNER);

    public final String node;
    public final Default fallback;

    EditorPermission(String node, Default fallback) {
        this.node = node;
        this.fallback = fallback;
    }

    /**
     * Scans the constants in declaration order and throws IllegalArgumentException for any node
     * that matches none.
     */
    public static EditorPermission byNode(String node) {
        for (EditorPermission permission : values()) {
            if (permission.node.equals(node)) return permission;
        }
        throw new IllegalArgumentException("Unknown permission node: " + node);
    }

    public String key() {
        // Strips the prefix and lowercases; for example, "cadeditor.item.edit" becomes
        // "item.edit".
        return node.substring("cadeditor.".length()).toLowerCase(Locale.ROOT);
    }

    /**
     * Fallback tiers referenced by the permission constants. ADMIN is the most common, used by six
     * of them.
     */
    public enum Default {
        EVERYONE,
        ADMIN,
        OWNER,
        CREATIVE_ITEMS,
        CREATIVE_WORLD
    }
}
