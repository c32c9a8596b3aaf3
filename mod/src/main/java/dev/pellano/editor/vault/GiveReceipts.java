/*
 * Makes give requests idempotent by request id. execute hashes the whole request JSON and, when
 * the same id arrives again with the same digest, returns a copy of the stored response; only a
 * new id runs the supplied write and records its result. Receipts live in this instance's map, so
 * a retry is recognised only while the same instance is kept.
 */
package dev.pellano.editor.vault;

import com.google.gson.JsonObject;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorSessions;
import dev.pellano.editor.StackCodec;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.function.Supplier;

/** In-memory retry receipts for give commands, keyed by request id and checked against a digest of the request body. */
public final class GiveReceipts {
    private record Receipt(String digest, JsonObject response) {}
    private final Map<String, Receipt> receipts = new HashMap<>();

    public JsonObject execute(JsonObject request, Supplier<JsonObject> write) {
        String id = StackCodec.string(request, "requestId");
        if (id.isBlank() || id.length() > 80) EditorSessions.fail("invalid_request", EditorI18n.tr("cadeditor.message.givereceipts.5281a12cd8"));
        String digest;
        // The digest covers every field, requestId included, in the JSON's serialized key order,
        // so any change to the body under a reused id is reported as a conflict.
        try { digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(request.toString().getBytes(StandardCharsets.UTF_8))); }
        catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
        Receipt old = receipts.get(id);
        if (old != null) {
            if (!old.digest.equals(digest)) EditorSessions.fail("request_id_conflict", EditorI18n.tr("cadeditor.message.givereceipts.7e9cdaac16"));
            return old.response.deepCopy();
        }
        // New ids are refused once 4096 receipts are held; a repeated id is still answered,
        // because that check happens earlier.
        if (receipts.size() >= 4096) EditorSessions.fail("rate_limited", EditorI18n.tr("cadeditor.message.givereceipts.a3fb0a711a"));
        JsonObject result = write.get();
        // The receipt keeps its own deep copy, and hits also return copies, so a caller editing a
        // returned object never changes what later retries receive.
        receipts.put(id, new Receipt(digest, result.deepCopy()));
        return result;
    }
}
