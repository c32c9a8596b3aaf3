// Stand-in for Minecraft's interface net.minecraft.world.item.crafting.Recipe, written for this project (type only).
package net.minecraft.world.item.crafting;

public interface Recipe<T> {
}
