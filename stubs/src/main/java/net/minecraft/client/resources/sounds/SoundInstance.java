// Stand-in for Minecraft's interface net.minecraft.client.resources.sounds.SoundInstance, written for this project.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import org.jspecify.annotations.Nullable;

/** A sound to play: its event id, category, volume and pitch; the sound file is chosen when it is resolved. */
public interface SoundInstance {
    /** How volume falls off with distance. */
    enum Attenuation { NONE, LINEAR }

    Identifier getIdentifier();

    /** Chooses the sound file from the manager's event; null when the event is unknown. */
    @Nullable WeighedSoundEvents resolve(SoundManager manager);

    /** The chosen sound file (after resolve). */
    @Nullable Sound getSound();

    SoundSource getSource();

    float getVolume();

    float getPitch();

    static RandomSource createUnseededRandom() {
        return RandomSource.create();
    }
}
