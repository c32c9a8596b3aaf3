// Stand-in for Minecraft's class net.minecraft.util.Util, written for this project.
package net.minecraft.util;

import net.minecraft.resources.Identifier;

/** Small helpers; only those this project calls. */
public final class Util {
    private Util() {
    }

    /** "type.namespace.path", or "type.unregistered_sadface" without an id. */
    public static String makeDescriptionId(String type, Identifier id) {
        return id == null ? type + ".unregistered_sadface" : type + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
