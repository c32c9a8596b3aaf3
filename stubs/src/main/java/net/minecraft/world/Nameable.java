// Stand-in for Minecraft's interface net.minecraft.world.Nameable, written for this project.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

/** Something with a name and perhaps a custom name. */
public interface Nameable {
    Component getName();

    default Component getCustomName() { return null; }

    default boolean hasCustomName() { return getCustomName() != null; }

    default Component getDisplayName() { return getName(); }
}
