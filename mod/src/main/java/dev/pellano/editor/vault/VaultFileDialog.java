/*
 * Runs at most one native SDL open-file dialog at a time through static state. pick allocates the
 * native filter strings, start location and callback, records the consumer and opens the dialog.
 * The callback only stores a Result, and poll later hands it to the consumer after releasing all
 * native storage.
 */
package dev.pellano.editor.vault;

import dev.pellano.editor.EditorI18n;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

import org.lwjgl.sdl.SDLDialog;
import org.lwjgl.sdl.SDLError;
import org.lwjgl.sdl.SDL_DialogFileCallback;
import org.lwjgl.sdl.SDL_DialogFileFilter;
import org.lwjgl.system.MemoryUtil;

/** Reusable asynchronous SDL picker with native-cancel and unavailable handling. */
public final class VaultFileDialog {
	private static SDL_DialogFileCallback callback;
	private static SDL_DialogFileFilter.Buffer filters;
	private static ByteBuffer filterName;
	private static ByteBuffer filterPattern;
	private static ByteBuffer location;
	private static Consumer<Result> pending;
	/**
	 * Volatile because the native callback writes it and poll reads it.
	 */
	private static volatile Result result;

	private VaultFileDialog() {}

	public record Result(Optional<Path> path, String error) {}

	public static boolean open() { return pending != null; }

	public static void pick(Path start, Consumer<Result> consumer) {
		pick(start, EditorI18n.tr("cadeditor.message.vaultfiledialog.filter"), "nbt;snbt;json", consumer);
	}

	public static void pick(Path start, String filterLabel, String pattern, Consumer<Result> consumer) {
		if (pending != null) throw new VaultStore.Failure("BUSY", EditorI18n.tr("cadeditor.message.vaultfiledialog.already_open"));
		try {
			filterName = MemoryUtil.memUTF8(filterLabel);
			filterPattern = MemoryUtil.memUTF8(pattern);
			location = start == null ? null : MemoryUtil.memUTF8(start.toAbsolutePath() + File.separator);
			filters = SDL_DialogFileFilter.calloc(1);
			filters.get(0).name(filterName).pattern(filterPattern);
			result = null;
			callback = SDL_DialogFileCallback.create((data, files, filter) -> {
				// A null file list signals an error, reported with SDL's message. A list whose
				// first entry is null is a cancel, giving an empty path and no error.
				if (files == 0L) { result = new Result(Optional.empty(), SDLError.SDL_GetError()); return; }
				long first = MemoryUtil.memGetAddress(files);
				result = new Result(first == 0L ? Optional.empty() : Optional.of(Path.of(MemoryUtil.memUTF8(first))), null);
			});
			pending = consumer;
			SDLDialog.SDL_ShowOpenFileDialog(callback, 0L, Minecraft.getInstance().getWindow().handle(), filters, location, false);
		} catch (RuntimeException | LinkageError unavailable) {
			release();
			throw new VaultStore.Failure("UNAVAILABLE", EditorI18n.tr("cadeditor.message.vaultfiledialog.unavailable", unavailable.getClass().getSimpleName()));
		}
	}

	/** Delivers a completed native response and releases temporary SDL storage. */
	public static void poll() {
		Result done = result;
		if (done == null || pending == null) return;
		Consumer<Result> target = pending;
		// Released before the consumer runs, so the consumer may start another pick without
		// hitting BUSY.
		release();
		target.accept(done);
	}

	private static void release() {
		// Frees whatever was allocated and nulls every field, so a second call does nothing.
		if (callback != null) callback.free();
		if (filters != null) filters.free();
		for (ByteBuffer value : new ByteBuffer[] {filterName, filterPattern, location}) {
			if (value != null) MemoryUtil.memFree(value);
		}
		callback = null;
		filters = null;
		location = filterPattern = filterName = null;
		pending = null;
		result = null;
	}
}
