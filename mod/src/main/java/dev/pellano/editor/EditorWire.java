/*
 * Carries editor JSON of up to `MAX_JSON_BYTES` between the two sides as one or more strings.
 * `frames` passes small payloads through unchanged. Larger ones are gzipped from UTF-8,
 * base64-encoded, and cut into numbered JSON frames that share a random transfer id. `Receiver` is
 * the stateful counterpart: it returns unframed text as it is, collects frames strictly in order
 * within 30 seconds of frame 0, and on the last frame decodes and decompresses the original JSON.
 * A rejected frame throws and resets the receiver.
 */
package dev.pellano.editor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Splits large editor JSON into gzip-compressed, base64-encoded frames and reassembles them. */
public final class EditorWire {
	public static final int MAX_NBT_CHARS = 1_048_576;
	/**
	 * Applied both to the char count and to the UTF-8 byte count, and again to the decompressed
	 * size.
	 */
	public static final int MAX_JSON_BYTES = 16 * 1024 * 1024;
	/**
	 * Example: 100,000 base64 chars become (100000 + 23999) / 24000 = 5 frames, the last holding
	 * 4,000 chars.
	 */
	private static final int PART_CHARS = 24_000;
	private static final int MAX_PARTS = 1024;

	private EditorWire() {
	}

	public static void requirePayload(String text) {
		// The cheap length check runs first; a string within the char limit can still fail on
		// bytes, since one char can take up to 3 UTF-8 bytes.
		if (text.length() > MAX_JSON_BYTES || text.getBytes(StandardCharsets.UTF_8).length > MAX_JSON_BYTES)
			EditorSessions.fail("payload_too_large", EditorI18n.tr("cadeditor.message.editorwire.e1c6854aeb"));
	}

	public static List<String> frames(String json) {
		requirePayload(json);
		byte[] utf8 = json.getBytes(StandardCharsets.UTF_8);
		// Sent unframed only when it is at most 24,000 chars and at most 30,000 bytes.
		if (json.length() <= PART_CHARS && utf8.length <= 30_000) return List.of(json);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Closing the gzip stream before toByteArray writes the gzip trailer into the output.
			try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
				gzip.write(utf8);
			}
			String encoded = Base64.getEncoder().encodeToString(out.toByteArray());
			int count = (encoded.length() + PART_CHARS - 1) / PART_CHARS;
			if (count > MAX_PARTS) EditorSessions.fail("payload_too_large", EditorI18n.tr("cadeditor.message.editorwire.7427940d9d"));
			// A random id per transfer lets the receiver reject frames that belong to another
			// transfer.
			String transfer = UUID.randomUUID().toString();
			ArrayList<String> frames = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				JsonObject frame = new JsonObject();
				frame.addProperty("editorEncoding", "gzip-parts-v1");
				frame.addProperty("transfer", transfer);
				frame.addProperty("index", i);
				frame.addProperty("count", count);
				frame.addProperty("data", encoded.substring(i * PART_CHARS, Math.min(encoded.length(), (i + 1) * PART_CHARS)));
				frames.add(frame.toString());
			}
			return frames;
		} catch (IOException failure) {
			throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.editorwire.6e1b28832e"), failure);
		}
	}

	/**
	 * Holds at most one partial transfer; a frame with index 0 discards whatever was collected
	 * before.
	 */
	public static final class Receiver {
		private String transfer;
		private StringBuilder data;
		private int count;
		private int next;
		private long deadline;

		public void clear() {
			transfer = null;
			data = null;
			next = 0;
			count = 0;
			deadline = 0L;
		}

		/** Returns the exact original payload, waits for more parts (null), or propagates a typed rejection. */
		public String accept(String text) {
			// A quick text test: anything without the marker is returned without parsing, and a
			// parsed object without a top-level editorEncoding key is also returned unchanged.
			if (!text.contains("\"editorEncoding\"")) return text;
			JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
			if (!frame.has("editorEncoding")) return text;
			try {
				if (!StackCodec.string(frame, "editorEncoding").equals("gzip-parts-v1"))
					throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.editorwire.0e056e47f3"));
				String id = StackCodec.string(frame, "transfer");
				// The id is only checked for UUID syntax; the parsed value is not kept.
				UUID.fromString(id);
				int index = StackCodec.integer(frame, "index", 0, MAX_PARTS - 1);
				int parts = StackCodec.integer(frame, "count", 1, MAX_PARTS);
				String part = StackCodec.string(frame, "data");
				if (part.isEmpty() || part.length() > PART_CHARS)
					throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.editorwire.ae4235a1ef"));
				long now = System.nanoTime();
				// Frame 0 starts a new transfer and sets a deadline 30 seconds after its arrival.
				if (index == 0) {
					clear();
					transfer = id;
					count = parts;
					data = new StringBuilder();
					deadline = now + 30_000_000_000L;
				}
				// Example: after frames 0 and 1, next is 2, so a repeated frame 1 or a
				// skipped-ahead frame 3 is rejected, and so is any frame when frame 0 was never
				// seen, since data is null.
				if (data == null || now > deadline || !id.equals(transfer) || count != parts || next != index)
					throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.editorwire.23be5d03e7"));
				data.append(part);
				next++;
				// Null tells the caller that more frames are needed.
				if (next < count) return null;
				byte[] compressed = Base64.getDecoder().decode(data.toString());
				// State is cleared before decompression, so a later error cannot leave a stale
				// transfer behind.
				clear();
				try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
					// Reading one byte past the limit detects oversized output without
					// decompressing the whole stream.
					byte[] decoded = gzip.readNBytes(MAX_JSON_BYTES + 1);
					if (decoded.length > MAX_JSON_BYTES) EditorSessions.fail("payload_too_large", EditorI18n.tr("cadeditor.message.editorwire.53949263a9"));
					String result = new String(decoded, StandardCharsets.UTF_8);
					JsonObject value = JsonParser.parseString(result).getAsJsonObject();
					// A payload that decodes to another framed message is rejected instead of
					// being unwrapped again.
					if (value.has("editorEncoding")) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.editorwire.879e02dd6d"));
					return result;
				}
			} catch (IOException failure) {
				// Any failure abandons the whole transfer; gzip errors are wrapped as
				// IllegalArgumentException, and other runtime errors are rethrown as they are.
				clear();
				throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.editorwire.fd06565419"), failure);
			} catch (RuntimeException failure) {
				clear();
				throw failure;
			}
		}
	}
}
