/*
 * Handles play, toggle, seek and stop requests for one sound preview, which arrive as JSON
 * objects. It answers each with a JSON status giving id, state, position, duration, readiness and
 * seekability. accept validates a request and drives an Audio adapter, while tick counts calls to
 * poll that adapter for failures, the end of playback and periodic status. The default adapter
 * plays a UI sound through Minecraft's sound manager and runs OpenAL queries and seeks as tasks on
 * the sound's channel; each task first checks that its Session is still the current one. Streamed
 * sounds are seeked by swapping in an EditorSeekableSoundStream built from the bytes
 * EditorSoundDuration delivered, and static buffers are seeked by offset.
 */
package dev.pellano.editor.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.pellano.editor.EditorDiagnostics;
import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.mixin.client.EditorAudioChannelAccessor;

import java.io.IOException;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundSource;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;

/**
 * Owns exactly one preview sound. The decoded duration is measured on a
 * daemon thread only for streamed sounds; static buffers provide it from
 * the OpenAL buffer itself.
 */
public final class EditorSoundPreview {
	/**
	 * Receives every status object that publish builds, on the thread that called accept, tick or
	 * stop.
	 */
	private final Consumer<JsonObject> reply;
	private final Audio audio;
	private final LongSupplier clock;
	/**
	 * True while a started playback for id is running; stop, fail, or tick noticing the end clears
	 * it.
	 */
	private boolean current;
	/**
	 * The last requested identifier, used when a request omits id and echoed in every reply.
	 */
	private String id = "";
	private boolean paused;
	/**
	 * Counts tick calls since the last start and drives both the start grace period and the status
	 * sent on every fifth call.
	 */
	private int age;
	/**
	 * Nanosecond clock reading of the last start; zero means nothing has started yet, which turns
	 * off the restart throttle.
	 */
	private long lastStart;
	/**
	 * Volume and pitch of the last start, reused when a later request for the same id leaves them
	 * out.
	 */
	private float volume = 1F;
	private float pitch = 1F;

	public EditorSoundPreview(Consumer<JsonObject> reply) {
		this(reply, new MinecraftAudio(), System::nanoTime);
	}

	EditorSoundPreview(Consumer<JsonObject> reply, Audio audio, LongSupplier clock) {
		this.reply = reply;
		this.audio = audio;
		this.clock = clock;
	}

	/**
	 * Narrow adapter around Minecraft's sound manager, acting only on the
	 * single sound instance started for the current request.
	 */
	interface Audio {
		boolean contains(Identifier id);
		boolean start(Identifier id, float volume, float pitch);
		boolean active();
		void pause(boolean paused);
		void stop();
		/**
		 * These defaults mean no progress, not seekable, seek always throws and no failures, so a
		 * minimal adapter only implements the five abstract methods.
		 */
		default Progress progress() { return new Progress(0, 0, false); }
		default boolean seekable() { return false; }
		default void seek(double seconds, boolean paused) {
			throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.editorsoundpreview.aa5d96bf53"));
		}
		default String failure() { return null; }
		default String progressError() { return null; }
	}

	/**
	 * duration is zero while unknown, and ready turns true once a channel sample has been taken.
	 */
	record Progress(double seconds, double duration, boolean ready) {}

	public void accept(JsonElement value) {
		if (value == null || !value.isJsonObject()) return;
		JsonObject request = value.getAsJsonObject();
		try {
			// A missing action counts as toggle, and a missing id reuses the current one.
			String action = request.has("action") ? request.get("action").getAsString() : "toggle";
			if (action.equals("stop")) { stop(); return; }
			String next = request.has("id") ? request.get("id").getAsString() : id;
			Identifier key = Identifier.tryParse(next);
			// The throw is caught below and turned into an error reply without disturbing a
			// running preview.
			if (key == null || next.length() > 256) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.editorsoundpreview.575b195a2f"));
			if (action.equals("seek")) {
				// A seek needs a running preview of the same id whose adapter already reports it
				// seekable.
				if (!current || !next.equals(id) || !audio.seekable()) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.editorsoundpreview.fa7439a168"));
				double position = request.has("position") ? request.get("position").getAsDouble() : Double.NaN;
				if (!Double.isFinite(position) || position < 0D) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.editorsoundpreview.554f5dc87a"));
				// The target stays one millisecond short of the duration: with duration 12.0,
				// position 15 becomes 11.999, and with an unknown duration of 0 every target
				// becomes 0. The current pause state is passed on, so a paused sound stays paused.
				audio.seek(Math.clamp(position, 0D, Math.max(0D, audio.progress().duration() - 0.001D)), paused);
				return;
			}
			if (!action.equals("toggle") && !action.equals("play")) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.editorsoundpreview.9d1eebde6f"));

			// Only a toggle on the current, active, unpaused sound pauses it; any other play or
			// toggle falls through to a restart.
			if (action.equals("toggle") && current && next.equals(id) && audio.active() && !paused) {
				paused = true;
				audio.pause(true);
				publish("paused", null);
				return;
			}

			// Ignore restarts that arrive within 125 ms of the previous start.
			long now = clock.getAsLong();
			// 125_000_000 ns is 125 ms, so a play arriving 80 ms after the last start only
			// republishes. While paused the throttle is skipped, and a toggle on a paused preview
			// restarts the sound from the beginning.
			if (!paused && lastStart != 0L && now - lastStart < 125_000_000L) {
				publish(current ? "playing" : "stopped", null);
				return;
			}
			// Volume falls back to the previous value only for the same id, and to 1 otherwise. A
			// request with volume 1.4 is clamped to 1.
			float volume = number(request, "volume", next.equals(id) ? this.volume : 1F, 0F, 1F);
			float pitch = number(request, "pitch", next.equals(id) ? this.pitch : 1F, 0.5F, 2F);
			// This check runs before stop, so an unknown id leaves the current preview playing.
			if (!audio.contains(key)) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.editorsoundpreview.ca3cbaa0bd", next));
			// Stopping first sends a stopped status for the old id before the new start.
			stop();
			id = next;
			paused = false;
			age = 0;
			lastStart = now;
			this.volume = volume;
			this.pitch = pitch;
			// When start returns false, fail reports it, preferring the adapter's own message over
			// the generic one.
			current = audio.start(key, volume, pitch);
			if (!current) fail(audio.failure() == null ? EditorI18n.tr("cadeditor.message.editorsoundpreview.53d3696897") : audio.failure());
			else publish("playing", null);
		} catch (RuntimeException error) {
			// Gson conversion errors from malformed fields land here too. A preview that was
			// already running keeps its state, and the reply carries the error message next to
			// that state.
			EditorDiagnostics.warning("sound.preview", "sound=" + (request.has("id") ? request.get("id") : id), error);
			if (!current) audio.stop();
			publish(current ? (paused ? "paused" : "playing") : "error", error.getMessage());
		}
	}

	/**
	 * An absent field uses fallback, NaN or infinite values throw, and finite values are clamped;
	 * for example, pitch 0.2 becomes 0.5.
	 */
	private static float number(JsonObject request, String key, float fallback, float min, float max) {
		float value = request.has(key) ? request.get(key).getAsFloat() : fallback;
		if (!Float.isFinite(value)) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.editorsoundpreview.4bcb2bf2d0"));
		return Math.clamp(value, min, max);
	}

	public void tick() {
		if (!current) return;
		// Failures found later, such as a load timeout or a failed seek, end the preview with an
		// error reply.
		if (audio.failure() != null) { fail(audio.failure()); return; }
		// The first 20 calls after a start skip the activity check, so a sound not yet reported
		// active is not taken as finished. After that, an inactive sound ends the preview.
		if (++age > 20 && !audio.active()) {
			current = false;
			paused = false;
			publish("stopped", null);
		} else if (paused) audio.pause(true);
		// Status goes out on ages 5, 10, 15 and so on, so the listener keeps getting fresh
		// positions.
		if (current && age % 5 == 0) publish(paused ? "paused" : "playing", null);
	}

	/**
	 * Publishes stopped even when nothing was playing.
	 */
	public void stop() {
		audio.stop();
		current = false;
		paused = false;
		publish("stopped", null);
	}

	private void fail(String message) {
		EditorDiagnostics.warning("sound.preview", "sound=" + id, new IllegalStateException(message));
		audio.stop();
		current = false;
		paused = false;
		publish("error", message);
	}

	/**
	 * Position and duration come from the adapter's cached progress, which may also queue a fresh
	 * sample. seekable is forced to false when no preview is current.
	 */
	private void publish(String state, String error) {
		JsonObject data = new JsonObject();
		data.addProperty("id", id);
		data.addProperty("state", state);
		Progress progress = audio.progress();
		data.addProperty("position", progress.seconds());
		data.addProperty("duration", progress.duration());
		data.addProperty("ready", progress.ready());
		data.addProperty("seekable", current && audio.seekable());
		if (audio.progressError() != null) data.addProperty("progressError", audio.progressError());
		if (error != null) data.addProperty("error", error);
		reply.accept(data);
	}

	private static final class MinecraftAudio implements Audio {
		/**
		 * State of one playback. Channel tasks compare against the current
		 * session before acting, so a late completion cannot affect a
		 * replacement preview.
		 */
		private static final class Session {
			final SoundInstance instance;
			/**
			 * Creation time in nanoseconds; failure() uses it to time out sessions whose first
			 * progress sample never arrives.
			 */
			final long loadingAt = System.nanoTime();
			volatile Progress progress = new Progress(0, 0, false);
			volatile EditorSoundDuration.Clip clip;
			/**
			 * Set while a progress task is queued on the channel, so at most one such task is
			 * pending.
			 */
			volatile boolean sampling;
			volatile boolean paused;
			/**
			 * Latest seek issued. Older channel tasks compare their sequence
			 * with this one before touching OpenAL, so a stale seek never wins.
			 */
			volatile int seekVersion;
			volatile String failure;
			volatile String progressError;
			String context;
			/**
			 * Written only inside channel tasks. sampledAt and wasPlaying let progress add the
			 * playing time between samples, and elapsed is the streamed position in seconds.
			 */
			long sampledAt;
			double elapsed;
			boolean wasPlaying;

			Session(SoundInstance instance) {
				this.instance = instance;
				this.context = "sound=" + instance.getIdentifier();
			}
		}

		/**
		 * Read by channel tasks and by the duration worker's callbacks to decide whether their
		 * session is still current.
		 */
		private volatile Session session;

		@Override public boolean contains(Identifier id) {
			return Minecraft.getInstance().getSoundManager().getSoundEvent(id) != null;
		}

		@Override public boolean start(Identifier id, float volume, float pitch) {
			Minecraft client = Minecraft.getInstance();
			SoundManager manager = client.getSoundManager();
			// Uses the UI category, no looping, no attenuation and a relative position at the
			// origin, so the sound plays at the listener.
			Session next = new Session(new SimpleSoundInstance(id, SoundSource.UI, volume, pitch,
					SoundInstance.createUnseededRandom(), false, 0, SoundInstance.Attenuation.NONE,
					0, 0, 0, true));
			// Assigned before play so that the callbacks created below can compare against it.
			session = next;
			SoundEngine.PlayResult result = manager.play(next.instance);
			Sound sound = next.instance.getSound();
			// Both empty-sound markers and a NOT_STARTED result become failures. A zero instance
			// volume or a zero UI volume setting gets a message of its own.
			if (sound == SoundManager.INTENTIONALLY_EMPTY_SOUND) next.failure = EditorI18n.tr("cadeditor.message.editorsoundpreview.7c23a43a30");
			else if (sound == SoundManager.EMPTY_SOUND) next.failure = EditorI18n.tr("cadeditor.message.editorsoundpreview.a906c5a95a");
			else if (result == SoundEngine.PlayResult.NOT_STARTED) {
				next.failure = volume == 0F || client.options.getFinalSoundSourceVolume(SoundSource.UI) == 0F
						? EditorI18n.tr("cadeditor.message.editorsoundpreview.8cad328c3d")
						: EditorI18n.tr("cadeditor.message.editorsoundpreview.cccb1309aa");
			}
			if (sound != null) next.context += " resource=" + sound.getPath();
			if (next.failure != null) {
				EditorDiagnostics.warning("sound.preview.start", next.context, new IllegalStateException(next.failure));
				return false;
			}
			if (sound != null) {
				Optional<Resource> resource = client.getResourceManager().getResource(sound.getPath());
				if (resource.isEmpty()) {
					next.failure = EditorI18n.tr("cadeditor.message.editorsoundpreview.5aca4ff84c", sound.getPath());
					EditorDiagnostics.warning("sound.preview.resource", next.context, new IllegalStateException(next.failure));
					return false;
				}
				next.context += " pack=" + resource.get().sourcePackId();
				// Only streamed sounds need the background read, and its callbacks store results
				// only while this session is current.
				if (sound.shouldStream()) EditorSoundDuration.read(resource.get(), sound.getPath(),
						() -> session == next, clip -> { if (session == next) next.clip = clip; },
						message -> { if (session == next) next.progressError = message; });
			}
			return true;
		}

		@Override public String failure() {
			Session s = session;
			if (s == null) return null;
			// A session whose progress is still not ready 10 s (10_000_000_000 ns) after creation
			// fails. The null check on failure makes this happen and log only once.
			if (s.failure == null && !s.progress.ready() && System.nanoTime() - s.loadingAt > 10_000_000_000L) {
				s.failure = EditorI18n.tr("cadeditor.message.editorsoundpreview.0eb3e9b7b0");
				EditorDiagnostics.warning("sound.preview.load", s.context, new IllegalStateException(s.failure));
			}
			return s.failure;
		}

		@Override public String progressError() {
			Session s = session;
			return s == null ? null : s.progressError;
		}

		@Override public boolean active() {
			Session s = session;
			return s != null && Minecraft.getInstance().getSoundManager().isActive(s.instance);
		}

		@Override public void pause(boolean paused) {
			Session s = session;
			if (s == null) return;
			s.paused = paused;
			ChannelAccess.ChannelHandle handle = Minecraft.getInstance().getSoundManager().soundEngine.instanceToChannel.get(s.instance);
			// The task reads s.paused when it runs, so among several queued calls the last value
			// wins. It does nothing once the session has been replaced.
			if (handle != null) handle.execute(channel -> { if (session == s) { if (s.paused) channel.pause(); else channel.unpause(); } });
		}

		@Override public void stop() {
			Session s = session;
			// Cleared before stopping, so queued channel tasks and duration callbacks see another
			// session and skip their work.
			session = null;
			if (s != null) Minecraft.getInstance().getSoundManager().stop(s.instance);
		}

		@Override public boolean seekable() {
			Session s = session;
			// Requires a sampled, positive duration; streamed sounds also need the encoded clip,
			// because a seek decodes it again.
			return s != null && s.progress.ready() && s.progress.duration() > 0
					&& (s.instance.getSound() == null || !s.instance.getSound().shouldStream() || s.clip != null);
		}

		@Override public void seek(double seconds, boolean paused) {
			Session s = session;
			if (s == null || !seekable()) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.editorsoundpreview.be79e2de1f"));
			ChannelAccess.ChannelHandle handle = Minecraft.getInstance().getSoundManager().soundEngine.instanceToChannel.get(s.instance);
			if (handle == null || handle.isStopped()) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.editorsoundpreview.360e390430"));
			// Each seek bumps the version, so a queued task whose version is no longer the latest
			// returns without touching the source.
			int version = ++s.seekVersion;
			s.paused = paused;
			handle.execute(channel -> {
				if (session != s || s.seekVersion != version) return;
				EditorAudioChannelAccessor access = (EditorAudioChannelAccessor) channel;
				int source = access.cadeditor$source();
				int state = AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE);
				// Sources that are stopped or not yet started are left alone.
				if (state != AL10.AL_PLAYING && state != AL10.AL_PAUSED) return;
				EditorSeekableSoundStream replacement = null;
				try {
					boolean streaming = s.instance.getSound().shouldStream();
					if (streaming) {
						// Streamed sounds are re-decoded from the requested position and swapped in.
						replacement = new EditorSeekableSoundStream(s.clip.encoded(), seconds);
						// Decoding takes time, so the session and version are checked again before
						// the swap.
						if (session != s || s.seekVersion != version) return;
						channel.stop();
						AudioStream old = access.cadeditor$stream();
						// The old stream is detached and processed buffers are removed before it
						// is closed and the replacement is attached.
						access.cadeditor$stream(null);
						access.cadeditor$removeProcessedBuffers();
						if (old != null) old.close();
						channel.attachBufferStream(replacement);
						// The channel now owns the replacement, and clearing the local keeps the
						// finally block from closing it.
						replacement = null;
						channel.play();
						// play restarts the source, so a paused preview is paused again straight
						// away.
						if (s.paused) channel.pause();
					} else {
						// Static buffers seek in place through the source's offset in seconds.
						AL10.alSourcef(source, AL11.AL_SEC_OFFSET, (float) seconds);
					}
					int error = AL10.alGetError();
					if (error != AL10.AL_NO_ERROR) throw new IllegalStateException(EditorI18n.tr("cadeditor.message.editorsoundpreview.1084d4fcf3", error));
					// Progress jumps to the target now instead of waiting for the next sample, and
					// streamed elapsed time continues from here.
					s.elapsed = seconds;
					s.sampledAt = System.nanoTime();
					s.wasPlaying = !s.paused;
					s.progress = new Progress(seconds, s.progress.duration(), true);
				} catch (IOException | RuntimeException error) {
					EditorDiagnostics.warning("sound.preview.seek", s.context + " position=" + seconds, error);
					// Recorded only for the current session; it later surfaces through failure()
					// and tick.
					if (session == s) s.failure = EditorI18n.tr("cadeditor.message.editorsoundpreview.36c05629c4");
				} finally {
					if (replacement != null) replacement.close();
				}
			});
		}

		@Override public Progress progress() {
			Session s = session;
			if (s == null) return new Progress(0, 0, false);
			ChannelAccess.ChannelHandle handle = Minecraft.getInstance().getSoundManager().soundEngine.instanceToChannel.get(s.instance);
			// Returns the last snapshot at once and queues a refresh, so values lag by one call;
			// the sampling flag stops refreshes from piling up.
			if (handle != null && !handle.isStopped() && !s.sampling) {
				s.sampling = true;
				handle.execute(channel -> {
					try {
						if (session != s) return;
						int source = ((EditorAudioChannelAccessor) channel).cadeditor$source();
						int state = AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE);
						if (state != AL10.AL_PLAYING && state != AL10.AL_PAUSED) return;
						double offset = AL10.alGetSourcef(source, AL11.AL_SEC_OFFSET);
						boolean streaming = s.instance.getSound() != null && s.instance.getSound().shouldStream();
						// A streamed length comes from the background clip and stays 0 until that
						// clip arrives.
						double duration = streaming ? (s.clip == null ? 0 : s.clip.seconds()) : 0;
						if (!streaming) {
							int buffer = AL10.alGetSourcei(source, AL10.AL_BUFFER);
							if (buffer != 0) {
								int bytes = AL10.alGetBufferi(buffer, AL10.AL_SIZE);
								int bits = AL10.alGetBufferi(buffer, AL10.AL_BITS);
								int channels = AL10.alGetBufferi(buffer, AL10.AL_CHANNELS);
								int frequency = AL10.alGetBufferi(buffer, AL10.AL_FREQUENCY);
								// A static length is derived from the buffer format: 1,764,000
								// bytes of 16-bit stereo at 44100 Hz give 1764000*8/16/2/44100 =
								// 10 s.
								if (bits > 0 && channels > 0 && frequency > 0) duration = bytes * 8D / bits / channels / frequency;
							}
						}
						// Streamed sounds track elapsed time themselves, scaled by the source pitch.
						long now = System.nanoTime();
						// On the first sample, the elapsed clock starts from zero.
						if (!s.progress.ready()) { s.elapsed = 0; s.sampledAt = now; s.wasPlaying = false; }
						// Time counts only when the source was playing at both samples; for
						// example, 0.5 s of wall time at pitch 1.5 adds 0.75 s.
						if (s.wasPlaying && state == AL10.AL_PLAYING) s.elapsed += (now - s.sampledAt) / 1_000_000_000D * AL10.alGetSourcef(source, AL10.AL_PITCH);
						s.sampledAt = now;
						s.wasPlaying = state == AL10.AL_PLAYING;
						double position = streaming ? s.elapsed : offset;
						// The position is clamped to a known duration, so 10.3 s against 10 s
						// reports 10. Setting ready here is also what clears the load timeout.
						s.progress = new Progress(duration > 0 ? Math.clamp(position, 0, duration) : position, duration, true);
					} catch (RuntimeException error) { EditorDiagnostics.warning("sound.preview.progress", s.context, error); }
					finally { s.sampling = false; }
				});
			}
			return s.progress;
		}
	}
}
