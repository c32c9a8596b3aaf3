// Stand-in for Minecraft's record net.minecraft.client.input.PreeditEvent, written for this project.
package net.minecraft.client.input;

/** Text being composed by an input method. */
public record PreeditEvent(String text, int cursor) {
}
