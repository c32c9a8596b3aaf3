// Stand-in for Minecraft's class net.minecraft.network.chat.contents.KeybindContents, written for this project.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

/** The key bound to an action; shown as the action's name in this stand-in. */
public record KeybindContents(String name) implements ComponentContents {
    public String getName() {
        return name;
    }

    @Override
    public String text() {
        return name;
    }
}
