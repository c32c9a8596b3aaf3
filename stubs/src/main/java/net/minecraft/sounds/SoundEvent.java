// Stand-in for Minecraft's class net.minecraft.sounds.SoundEvent, written for this project.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** A sound event: the id of the sound it plays. */
public record SoundEvent(Identifier location) {
}
