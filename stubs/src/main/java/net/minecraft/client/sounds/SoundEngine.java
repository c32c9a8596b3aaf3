// Stand-in for Minecraft's class net.minecraft.client.sounds.SoundEngine, written for this project.
package net.minecraft.client.sounds;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.resources.sounds.SoundInstance;

/**
 * Plays sounds on audio channels. There is no audio device here, so no sound starts: {@link #play} resolves the
 * sound and answers NOT_STARTED, and no channel is ever open. ({@code instanceToChannel} is public here, as the
 * project reads it from outside.)
 */
public class SoundEngine {
    /** Whether a sound started. */
    public enum PlayResult { STARTED, STARTED_SILENTLY, NOT_STARTED }

    public final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new HashMap<>();
    private final SoundManager manager;

    public SoundEngine(SoundManager manager) {
        this.manager = manager;
    }

    public PlayResult play(SoundInstance instance) {
        instance.resolve(manager);
        return PlayResult.NOT_STARTED;
    }

    public boolean isActive(SoundInstance instance) {
        return instanceToChannel.containsKey(instance);
    }

    public void stop(SoundInstance instance) {
        ChannelAccess.ChannelHandle handle = instanceToChannel.remove(instance);
        if (handle != null) handle.release();
    }
}
