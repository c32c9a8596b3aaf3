// Stand-in for Minecraft's record net.minecraft.client.input.KeyEvent, written for this project.
package net.minecraft.client.input;

/** A key press or release: key code (an SDL scancode here, see InputConstants), scancode and modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers) {
}
