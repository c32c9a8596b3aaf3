/*
 * Serializes outgoing JSON objects, wrapping large ones as gzip-compressed Base64 in an envelope,
 * and unwraps and validates incoming objects in the same format. encode sends small objects as
 * plain JSON and others as an object carrying worldEncoding and data. decode returns objects
 * without the marker unchanged; otherwise it inflates within MAX_DECODED_BYTES, parses the JSON
 * and checks the op, target and slot shape before returning it.
 */
package dev.pellano.editor.world;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pellano.editor.EditorSessions;
import dev.pellano.editor.StackCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import static dev.pellano.editor.EditorI18n.tr;

public final class WorldWire {
    /**
     * Limit of 8 MiB (8,388,608 bytes) on the UTF-8 JSON, applied before compressing and after
     * inflating.
     */
    public static final int MAX_DECODED_BYTES = 8 * 1024 * 1024;

    private WorldWire() {
    }

    public static String encode(JsonObject value) {
        byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_DECODED_BYTES) EditorSessions.fail("payload_too_large", tr("cadeditor.message.worldwire.8ef7a6f39d"));
        // Plain JSON is used only when the char count is at most 16,000 and the UTF-8 size is
        // under 30,000 bytes. For example, 16,000 ASCII chars stay plain, while 10,000 three-byte
        // chars make 30,000 bytes and are compressed.
        if (value.toString().length() <= 16_000 && bytes.length < 30_000) return value.toString();
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The gzip stream is closed before the buffer is read, so the trailer is included in
            // the output.
            try (GZIPOutputStream gzip = new GZIPOutputStream(buffer)) {
                gzip.write(bytes);
            }
            JsonObject envelope = new JsonObject();
            envelope.addProperty("worldEncoding", "gzip-base64");
            envelope.addProperty("data", Base64.getEncoder().encodeToString(buffer.toByteArray()));
            return envelope.toString();
        } catch (IOException exception) {
            throw new IllegalArgumentException(tr("cadeditor.message.worldwire.cee6c7a3db"), exception);
        }
    }

    public static JsonObject decode(JsonObject value) {
        // Objects without the marker pass through as is, so plain and wrapped requests share one
        // entry point.
        if (!value.has("worldEncoding")) return value;
        if (!"gzip-base64".equals(value.get("worldEncoding").getAsString())) EditorSessions.fail("invalid_request", tr("cadeditor.message.worldwire.4732abf566"));
        try {
            byte[] zipped = Base64.getDecoder().decode(StackCodec.string(value, "data"));
            try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
                // Reading one byte past the limit detects an oversized stream without inflating
                // all of it.
                byte[] bytes = gzip.readNBytes(MAX_DECODED_BYTES + 1);
                if (bytes.length > MAX_DECODED_BYTES) EditorSessions.fail("payload_too_large", tr("cadeditor.message.worldwire.c81b6ba986"));
                JsonObject result = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
                // Nested envelopes are rejected, so at most one layer is unwrapped.
                if (result.has("worldEncoding")) EditorSessions.fail("invalid_request", tr("cadeditor.message.worldwire.fb1264655d"));
                // player_extended requests pass target, when present, to StackCodec.object and
                // discard the result. Any other op needs slot.kind to be block or entity.
                if (result.has("op")) {
                    if ("player_extended".equals(StackCodec.string(result, "op"))) {
                        if (result.has("target")) StackCodec.object(result, "target");
                    } else {
                        JsonObject slot = StackCodec.object(result, "slot");
                        String kind = StackCodec.string(slot, "kind");
                        if (!kind.equals("block") && !kind.equals("entity")) {
                            EditorSessions.fail("invalid_request", tr("cadeditor.message.worldwire.8f44739b36"));
                        }
                    }
                }
                return result;
            }
        } catch (IOException exception) {
            throw new IllegalArgumentException(tr("cadeditor.message.worldwire.789ee62f1a"), exception);
        }
    }
}
