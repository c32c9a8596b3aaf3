/*
 * Decodes an in-memory Ogg Vorbis clip with STB Vorbis from a chosen start time and serves it as a
 * Minecraft audio stream of 16-bit signed little-endian PCM. The constructor copies the bytes into
 * native memory, opens a decoder over them, checks the channel count and sample rate, then seeks.
 * If any of those steps fails, both native resources are released before the error is rethrown.
 * read hands out interleaved frames until the decoder runs dry, and close frees everything once,
 * after which read throws.
 */
package dev.pellano.editor.client;

import dev.pellano.editor.EditorI18n;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

final class EditorSeekableSoundStream implements AudioStream {
	/**
	 * Kept in native memory until close because the decoder is opened over this buffer.
	 */
	private ByteBuffer encoded;
	private long decoder;
	private final AudioFormat format;

	EditorSeekableSoundStream(byte[] bytes, double seconds) throws IOException {
		this.encoded = MemoryUtil.memAlloc(bytes.length);
		try (MemoryStack stack = MemoryStack.stackPush()) {
			this.encoded.put(bytes).flip();
			IntBuffer error = stack.mallocInt(1);
			this.decoder = STBVorbis.stb_vorbis_open_memory(this.encoded, error, null);
			if (this.decoder == 0L) {
				throw new IOException(EditorI18n.tr("cadeditor.message.editorseekablesoundstream.291939767a", error.get(0)));
			}
			STBVorbisInfo info = STBVorbis.stb_vorbis_get_info(this.decoder, STBVorbisInfo.malloc(stack));
			if (info.channels() < 1 || info.channels() > 2 || info.sample_rate() <= 0) {
				throw new IOException(EditorI18n.tr("cadeditor.message.editorseekablesoundstream.c3be4689db"));
			}
			this.format = new AudioFormat(info.sample_rate(), 16, info.channels(), true, false);
			// The seek target is in samples per channel. For example, 2.5 s at 44100 Hz gives
			// 110250, and targets past int range are rejected before the cast.
			double sample = seconds * info.sample_rate();
			if (sample > Integer.MAX_VALUE || !STBVorbis.stb_vorbis_seek(this.decoder, (int) sample)) {
				throw new IOException(EditorI18n.tr("cadeditor.message.editorseekablesoundstream.177ff033d7"));
			}
		} catch (IOException | RuntimeException | Error error) {
			// close checks for zero and null, so it works on a half-built stream.
			close();
			throw error;
		}
	}

	@Override
	public AudioFormat getFormat() {
		return this.format;
	}

	@Override
	public ByteBuffer read(int expectedSize) throws IOException {
		if (this.decoder == 0L) {
			throw new IOException(EditorI18n.tr("cadeditor.message.editorseekablesoundstream.59b4c898a4"));
		}
		ByteBuffer pcm = ByteBuffer.allocateDirect(expectedSize).order(ByteOrder.LITTLE_ENDIAN);
		// The return value is frames, not bytes, and each frame holds one 16-bit sample per
		// channel.
		int frames = STBVorbis.stb_vorbis_get_samples_short_interleaved(this.decoder, this.format.getChannels(), pcm.asShortBuffer());
		if (frames == 0) {
			return null;
		}
		// Only the decoded part is exposed: 100 stereo frames give a limit of 100*2*2 = 400 bytes.
		// A count of zero means end of stream and returns null instead.
		pcm.limit(frames * this.format.getChannels() * 2);
		return pcm;
	}

	@Override
	public void close() {
		if (this.decoder != 0L) {
			STBVorbis.stb_vorbis_close(this.decoder);
			this.decoder = 0L;
		}
		if (this.encoded != null) {
			MemoryUtil.memFree(this.encoded);
			this.encoded = null;
		}
	}
}
