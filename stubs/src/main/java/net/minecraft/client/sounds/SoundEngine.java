// Stand-in for Minecraft's class net.minecraft.client.sounds.SoundEngine, written for this project.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.Map;
import javax.sound.sampled.AudioFormat;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.server.packs.resources.Resource;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays sounds on OpenAL: the default device (OpenAL Soft's null output when the process has
 * {@code ALSOFT_DRIVERS=null}) is opened for the first sound. A sound's file is read from the client's resources and
 * decoded (Ogg Vorbis); a static sound is one buffer on a new channel, a streamed one is attached as a stream. A
 * started instance keeps its channel in {@code instanceToChannel} until it stops or plays out. Without a device no
 * sound starts. ({@code instanceToChannel} is public here, as the project reads it from outside.)
 */
public class SoundEngine {
    private static final Logger LOGGER = LoggerFactory.getLogger(SoundEngine.class);

    /** Whether a sound started. */
    public enum PlayResult { STARTED, STARTED_SILENTLY, NOT_STARTED }

    public final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new HashMap<>();
    private final SoundManager manager;
    private long device;
    private boolean failed;

    public SoundEngine(SoundManager manager) {
        this.manager = manager;
    }

    public PlayResult play(SoundInstance instance) {
        WeighedSoundEvents events = instance.resolve(manager);
        Sound sound = instance.getSound();
        if (events == null || sound == SoundManager.EMPTY_SOUND || sound == SoundManager.INTENTIONALLY_EMPTY_SOUND) return PlayResult.NOT_STARTED;
        float volume = instance.getVolume() * Minecraft.getInstance().options.getFinalSoundSourceVolume(instance.getSource());
        if (volume <= 0F || !open()) return PlayResult.NOT_STARTED;
        Resource resource = Minecraft.getInstance().getResourceManager().getResource(sound.getPath()).orElse(null);
        Channel channel = resource == null ? null : Channel.create();
        if (channel == null) return PlayResult.NOT_STARTED;
        try {
            channel.setVolume(volume);
            channel.setPitch(instance.getPitch());
            Decoded decoded = decode(resource);
            if (sound.shouldStream()) channel.attachBufferStream(decoded.stream());
            else channel.attachStaticBuffer(decoded.format(), decoded.pcm());
            channel.play();
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Failed to play {}", sound.getPath(), e);
            channel.destroy();
            return PlayResult.NOT_STARTED;
        }
        instanceToChannel.put(instance, new ChannelAccess.ChannelHandle(channel));
        return PlayResult.STARTED;
    }

    /** Playing or paused; an instance whose channel has played out is released here. */
    public boolean isActive(SoundInstance instance) {
        ChannelAccess.ChannelHandle handle = instanceToChannel.get(instance);
        if (handle == null) return false;
        boolean[] stopped = {true};
        handle.execute(channel -> stopped[0] = channel.stopped());
        if (stopped[0]) stop(instance);
        return !stopped[0];
    }

    public void stop(SoundInstance instance) {
        ChannelAccess.ChannelHandle handle = instanceToChannel.remove(instance);
        if (handle != null) handle.release();
    }

    /** Opens the default device and makes a context on it current, once; false when there is no device. */
    private boolean open() {
        if (device != 0L || failed) return !failed;
        try {
            device = ALC10.alcOpenDevice((ByteBuffer) null);
            if (device == 0L) throw new IllegalStateException("no audio device");
            var capabilities = ALC.createCapabilities(device);
            ALC10.alcMakeContextCurrent(ALC10.alcCreateContext(device, (IntBuffer) null));
            AL.createCapabilities(capabilities);
        } catch (RuntimeException | LinkageError e) {
            LOGGER.error("Error starting the sound engine; sounds are off", e);
            failed = true;
        }
        return !failed;
    }

    /** A sound file's 16-bit PCM. */
    private record Decoded(AudioFormat format, ByteBuffer pcm) {
        /** The PCM read in chunks, as a streamed sound is. */
        AudioStream stream() {
            return new AudioStream() {
                @Override public AudioFormat getFormat() {
                    return format;
                }

                @Override public ByteBuffer read(int size) {
                    if (!pcm.hasRemaining()) return null;
                    ByteBuffer chunk = pcm.slice().limit(Math.min(size, pcm.remaining()));
                    pcm.position(pcm.position() + chunk.limit());
                    return chunk;
                }

                @Override public void close() {
                }
            };
        }
    }

    private static Decoded decode(Resource resource) throws IOException {
        byte[] bytes;
        try (InputStream in = resource.open()) {
            bytes = in.readAllBytes();
        }
        ByteBuffer encoded = MemoryUtil.memAlloc(bytes.length).put(bytes).flip();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer channels = stack.mallocInt(1);
            IntBuffer rate = stack.mallocInt(1);
            ShortBuffer samples = STBVorbis.stb_vorbis_decode_memory(encoded, channels, rate);
            if (samples == null) throw new IOException("not an Ogg Vorbis file");
            ByteBuffer pcm = ByteBuffer.allocateDirect(samples.remaining() * 2).order(ByteOrder.nativeOrder());
            pcm.asShortBuffer().put(samples);
            MemoryUtil.memFree(samples);
            return new Decoded(new AudioFormat(rate.get(0), 16, channels.get(0), true, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN), pcm);
        } finally {
            MemoryUtil.memFree(encoded);
        }
    }
}
