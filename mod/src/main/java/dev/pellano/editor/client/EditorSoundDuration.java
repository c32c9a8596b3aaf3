/*
 * Measures the length of an Ogg Vorbis resource away from the caller's thread. read queues a task
 * on a single daemon worker, which loads at most 32 MiB, opens the bytes with STB Vorbis for the
 * length in seconds, and passes bytes and length to accept as a Clip. Read, size and decode errors
 * are logged and passed to failed as a translated message. The current supplier is checked before
 * reading, after reading, before delivering and before reporting, so a stale request produces no
 * callback.
 */
package dev.pellano.editor.client;

import dev.pellano.editor.EditorDiagnostics;
import dev.pellano.editor.EditorI18n;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.lwjgl.stb.STBVorbis;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Reads a streamed preview sound's encoded bytes and decoded duration on a
 * background thread. Results are delivered via callback and dropped once the
 * request is no longer current.
 */
final class EditorSoundDuration {
    /**
     * The 32 MiB cap; the read below asks for one extra byte, so a larger file is detected without
     * reading all of it.
     */
    private static final int MAX_BYTES = 32 * 1024 * 1024;

    /**
     * One worker with a two-slot queue. When the queue is full, DiscardOldestPolicy drops the
     * oldest waiting task, so a burst keeps only the running task and the two newest. The thread
     * is a daemon, so it does not hold the JVM open.
     */
    private static final ExecutorService IO = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(2),
            worker -> {
                Thread thread = new Thread(worker, "CAD-Editor-Sound-Metadata");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * Carries the Java byte array, which outlives the native copy below, so the clip can be
     * decoded again later.
     */
    record Clip(byte[] encoded, double seconds) {}

    private EditorSoundDuration() {}

    static void read(Resource resource, Identifier path, BooleanSupplier current,
                     Consumer<Clip> accept, Consumer<String> failed) {
        IO.execute(() -> {
            if (!current.getAsBoolean()) return;

            try (InputStream input = resource.open()) {
                // For example, a file of exactly 33,554,432 bytes is read whole and passes, while
                // one byte more yields 33,554,433 and is rejected.
                byte[] bytes = input.readNBytes(MAX_BYTES + 1);
                if (!current.getAsBoolean()) return;
                if (bytes.length > MAX_BYTES) {
                    throw new IOException(EditorI18n.tr("cadeditor.message.editorsoundduration.95d89a1d2c"));
                }
                // This native copy exists only for measuring, and the finally below frees it
                // whether or not decoding succeeds.
                ByteBuffer encoded = MemoryUtil.memAlloc(bytes.length);
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    encoded.put(bytes).flip();
                    IntBuffer error = stack.mallocInt(1);
                    long decoder = STBVorbis.stb_vorbis_open_memory(encoded, error, null);
                    if (decoder == 0L) {
                        throw new IOException(EditorI18n.tr("cadeditor.message.editorsoundduration.eb103f1236", error.get(0)));
                    }
                    try {
                        double seconds = STBVorbis.stb_vorbis_stream_length_in_seconds(decoder);
                        // NaN, infinite, zero or negative lengths are all reported as unreadable.
                        if (!Double.isFinite(seconds) || seconds <= 0.0) {
                            throw new IOException(EditorI18n.tr("cadeditor.message.editorsoundduration.5a7c717988"));
                        }
                        if (current.getAsBoolean()) {
                            // Both callbacks run on the worker thread, not the caller's.
                            accept.accept(new Clip(bytes, seconds));
                        }
                    } finally {
                        // The decoder is closed before the native buffer it reads from is freed.
                        STBVorbis.stb_vorbis_close(decoder);
                    }
                } finally {
                    MemoryUtil.memFree(encoded);
                }
            } catch (IOException | RuntimeException error) {
                // Failures of a request that is no longer current are dropped silently.
                if (current.getAsBoolean()) {
                    EditorDiagnostics.warning("sound.preview.duration",
                            "resource=" + path + " pack=" + resource.sourcePackId(), error);
                    failed.accept(EditorI18n.tr("cadeditor.message.editorsoundduration.ac154eb788"));
                }
            }
        });
    }
}
