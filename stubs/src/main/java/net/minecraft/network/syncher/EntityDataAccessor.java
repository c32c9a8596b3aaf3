// Stand-in for Minecraft's record net.minecraft.network.syncher.EntityDataAccessor, written for this project.
package net.minecraft.network.syncher;

/** One synced entity value: its slot id and the value it starts with. */
public record EntityDataAccessor<T>(int id, T defaultValue) {
}
