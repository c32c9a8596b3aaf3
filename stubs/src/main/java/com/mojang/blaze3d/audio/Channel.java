// Stand-in for Mojang's class com.mojang.blaze3d.audio.Channel, written for this project.
package com.mojang.blaze3d.audio;

import net.minecraft.client.sounds.AudioStream;

/**
 * An OpenAL source playing a sound. Without an audio device none is ever created here; the fields and methods the
 * project touches exist (source and stream are private, as in the game).
 */
public class Channel {
    private final int source;
    private AudioStream stream;
    private boolean playing;
    private boolean paused;

    public Channel(int source) {
        this.source = source;
    }

    public void play() {
        playing = true;
        paused = false;
    }

    public void pause() {
        if (playing) paused = true;
    }

    public void unpause() {
        paused = false;
    }

    public void stop() {
        playing = false;
        paused = false;
    }

    public boolean stopped() {
        return !playing;
    }

    public void attachBufferStream(AudioStream stream) {
        this.stream = stream;
    }

    private int removeProcessedBuffers() {
        return 0;
    }
}
