// Stand-in for Minecraft's class net.minecraft.client.sounds.WeighedSoundEvents, written for this project.
package net.minecraft.client.sounds;

import java.util.List;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import org.jspecify.annotations.Nullable;

/** A sound event's sound files (one is picked at random) and its subtitle. */
public class WeighedSoundEvents {
    private final Identifier location;
    private final List<Sound> sounds;
    private final @Nullable Component subtitle;

    public WeighedSoundEvents(Identifier location, List<Sound> sounds, @Nullable String subtitle) {
        this.location = location;
        this.sounds = List.copyOf(sounds);
        this.subtitle = subtitle == null ? null : Component.translatable(subtitle);
    }

    public Identifier getResourceLocation() {
        return location;
    }

    public @Nullable Component getSubtitle() {
        return subtitle;
    }

    public Sound getSound(RandomSource random) {
        return sounds.isEmpty() ? SoundManager.EMPTY_SOUND : sounds.get(random.nextInt(sounds.size()));
    }
}
