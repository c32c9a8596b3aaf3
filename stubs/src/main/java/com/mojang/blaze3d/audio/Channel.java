// Stand-in for Mojang's class com.mojang.blaze3d.audio.Channel, written for this project.
package com.mojang.blaze3d.audio;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;
import net.minecraft.client.sounds.AudioStream;
import org.jspecify.annotations.Nullable;
import org.lwjgl.openal.AL10;

/**
 * An OpenAL source playing a sound: one static buffer, or the buffers of a stream queued on it (the stream is read
 * whole when attached, one second a buffer). Source and stream are private, as in the game.
 */
public class Channel {
    private final int source;
    private @Nullable AudioStream stream;
    private int buffer;

    private Channel(int source) {
        this.source = source;
    }

    /** A new source, or null when OpenAL has none to give. */
    public static @Nullable Channel create() {
        AL10.alGetError();
        int source = AL10.alGenSources();
        return AL10.alGetError() == AL10.AL_NO_ERROR ? new Channel(source) : null;
    }

    public void setVolume(float volume) {
        AL10.alSourcef(source, AL10.AL_GAIN, volume);
    }

    public void setPitch(float pitch) {
        AL10.alSourcef(source, AL10.AL_PITCH, pitch);
    }

    /** The decoded sound as the source's one buffer. */
    public void attachStaticBuffer(AudioFormat format, ByteBuffer pcm) {
        buffer = AL10.alGenBuffers();
        AL10.alBufferData(buffer, format(format), pcm, (int) format.getSampleRate());
        AL10.alSourcei(source, AL10.AL_BUFFER, buffer);
    }

    /** Queues the stream's audio on the source; the channel owns the stream from now on. */
    public void attachBufferStream(AudioStream stream) {
        this.stream = stream;
        AudioFormat format = stream.getFormat();
        int second = (int) format.getSampleRate() * format.getChannels() * format.getSampleSizeInBits() / 8;
        try {
            for (ByteBuffer pcm = stream.read(second); pcm != null; pcm = stream.read(second)) {
                int queued = AL10.alGenBuffers();
                AL10.alBufferData(queued, format(format), pcm, (int) format.getSampleRate());
                AL10.alSourceQueueBuffers(source, queued);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static int format(AudioFormat format) {
        boolean mono = format.getChannels() == 1;
        if (format.getSampleSizeInBits() == 8) return mono ? AL10.AL_FORMAT_MONO8 : AL10.AL_FORMAT_STEREO8;
        return mono ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16;
    }

    public void play() {
        AL10.alSourcePlay(source);
    }

    public void pause() {
        if (state() == AL10.AL_PLAYING) AL10.alSourcePause(source);
    }

    public void unpause() {
        if (state() == AL10.AL_PAUSED) AL10.alSourcePlay(source);
    }

    public void stop() {
        AL10.alSourceStop(source);
    }

    public boolean stopped() {
        return state() == AL10.AL_STOPPED;
    }

    private int state() {
        return AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE);
    }

    /** Stops the source and frees it, its buffers and its stream. */
    public void destroy() {
        stop();
        removeProcessedBuffers();
        AL10.alDeleteSources(source);
        if (buffer != 0) AL10.alDeleteBuffers(buffer);
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // A stream that fails to close has nothing more to give.
            }
            stream = null;
        }
    }

    /** Unqueues and frees the stream buffers the source has played; returns how many. */
    private int removeProcessedBuffers() {
        int processed = AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED);
        if (processed > 0) {
            int[] buffers = new int[processed];
            AL10.alSourceUnqueueBuffers(source, buffers);
            AL10.alDeleteBuffers(buffers);
        }
        return processed;
    }
}
