// Stand-in for Minecraft's interface net.minecraft.network.chat.ComponentContents, written for this project.
package net.minecraft.network.chat;

/** The own content of one text node; its children are the component's siblings. */
public interface ComponentContents {
    /** The plain text this content shows. */
    String text();
}
