// Stand-in for Minecraft's interface net.minecraft.client.sounds.AudioStream, written for this project.
package net.minecraft.client.sounds;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

/** Decoded audio read in chunks. */
public interface AudioStream extends Closeable {
    AudioFormat getFormat();

    /** Up to {@code size} bytes of PCM data. */
    ByteBuffer read(int size) throws IOException;
}
