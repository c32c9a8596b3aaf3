// Stand-in for Minecraft's record net.minecraft.client.input.CharacterEvent, written for this project.
package net.minecraft.client.input;

/** A typed character. */
public record CharacterEvent(int codepoint, int modifiers) {
}
