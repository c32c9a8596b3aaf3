// Stand-in for Minecraft's enum net.minecraft.sounds.SoundSource, written for this project.
package net.minecraft.sounds;

/** The volume categories of sounds. */
public enum SoundSource {
    MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE, UI
}
