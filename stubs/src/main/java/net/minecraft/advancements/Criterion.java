// Stand-in for Minecraft's record net.minecraft.advancements.Criterion, written for this project.
package net.minecraft.advancements;

/** One criterion of an advancement, known here only by the id of its trigger. */
public record Criterion(String trigger) {
}
