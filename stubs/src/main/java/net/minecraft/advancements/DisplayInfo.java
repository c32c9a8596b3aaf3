// Stand-in for Minecraft's class net.minecraft.advancements.DisplayInfo, written for this project.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

/** How an advancement shows: its title and description. */
public class DisplayInfo {
    private final Component title;
    private final Component description;

    public DisplayInfo(Component title, Component description) {
        this.title = title;
        this.description = description;
    }

    public Component getTitle() {
        return title;
    }

    public Component getDescription() {
        return description;
    }
}
