// Stand-in for Minecraft's record net.minecraft.client.input.MouseButtonEvent, written for this project.
package net.minecraft.client.input;

/** A mouse button press or release at a position. */
public record MouseButtonEvent(double x, double y, int button, int modifiers) {
}
