// Stand-in for Minecraft's class net.minecraft.world.damagesource.DamageSource, written for this project.
package net.minecraft.world.damagesource;

/** The cause of some damage, by message id. */
public record DamageSource(String msgId) {
}
