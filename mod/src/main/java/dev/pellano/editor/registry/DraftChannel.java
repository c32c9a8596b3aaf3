/*
 * Handles the "drafts" messages an editor document sends to the client: it checks each one,
 * applies it to the stored drafts in EditorPrefs, and answers with a "drafts.result" patch marked
 * accepted or rejected. Writes (put, patch, clear, and the begin/chunk pair for large uploads)
 * must name the writer that the document declares. They must also carry a per-key sequence checked
 * by DraftWriteOrder, so a replay is acknowledged without being applied again. Confirmed values
 * hold the last content this channel wrote for each key and are the only base a patch may edit.
 * Binding to a new document resets the order, the open upload and the confirmed values.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.oriel.engine.dom.Document;
import dev.oriel.mod.client.DocumentDriver;
import dev.pellano.editor.EditorDiagnostics;
import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.client.EditorPrefs;
import dev.pellano.editor.client.WorldDraftHost;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * Receives draft messages from the editor document. Every write must name the bound writer and
 * carry a per-key sequence, so replays and stale writes can be told apart and rejected.
 */
final class DraftChannel {
    /**
     * An in-progress chunked upload for one key. It holds the declared length in UTF-16 chars, the
     * sequence and token of its begin, the text received so far, the nanoTime of the last accepted
     * step and a running UTF-8 byte count. The channel holds at most one; a later begin replaces
     * it.
     */
    private record Upload(String token, String key, int length, long sequence,
                          StringBuilder text, long started, DraftUtf8Counter bytes) {}
    private Upload upload;
    /**
     * The document the writer id was read from; a call with a different document makes
     * requireOwner bind again.
     */
    private Document ownerDocument;
    private String owner;
    private DraftWriteOrder order = new DraftWriteOrder();
    private record Confirmed(long sequence, String value) {}
    /**
     * The last sequence and value this channel wrote for each key. A patch must name that sequence
     * as baseSeq and find the stored draft still equal to that value.
     */
    private final Map<String, Confirmed> confirmed = new HashMap<>();
    private void remember(String key, long sequence, String value) {
        // First drops every entry whose value no longer matches the stored draft, so a draft
        // changed by other means can no longer serve as a patch base.
        confirmed.entrySet().removeIf(e -> !e.getValue().value.equals(EditorPrefs.peekDraft(e.getKey())));
        confirmed.put(key, new Confirmed(sequence, value));
    }
    /** Binds the document's writer and requires every mutation to be attributed and ordered. */
    void requireOwner(Document document, JsonObject value, JsonObject result) {
        if (document == null || document.scripts() == null)
            throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.draftchannel.092e5c618a"));
        // The writer id is read from the document's Drafts.writer script value only when the
        // document changes. An undefined or non-string value rejects the write.
        if (document != ownerDocument) {
            String raw = document.scripts().evaluateToJson(
                "typeof Drafts==='undefined'?null:Drafts.writer", "draft-owner");
            JsonElement state = raw == null ? JsonNull.INSTANCE : JsonParser.parseString(raw);
            if (!state.isJsonPrimitive() || !state.getAsJsonPrimitive().isString())
                throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.draftchannel.e44b91055d"));
            // Binding again starts a fresh order and discards the upload and confirmed bases,
            // because sequences from the previous document's writer mean nothing for the new one.
            owner = state.getAsString(); ownerDocument = document; order = new DraftWriteOrder();
            upload = null; confirmed.clear();
        }
        if (!owner.equals(text(value, "writer")))
            throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.draftchannel.f7eed70899"));
        var sequence = value.get("seq");
        if (sequence == null || !sequence.isJsonPrimitive() || !sequence.getAsJsonPrimitive().isNumber())
            throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.draftchannel.13fba496f2"));
        // longValueExact throws ArithmeticException for fractions such as 1.5 or for values
        // outside long range, and that surfaces as a rejection.
        var exact = sequence.getAsBigDecimal().longValueExact();
        // The upper bound is 2^53 - 1, the largest integer a JavaScript number holds exactly, so
        // the sequence survives the round trip to the document.
        if (exact < 1 || exact > 9_007_199_254_740_991L)
            throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.draftchannel.8eb2c972b7"));
        // Replaces the raw writer and seq echoed by receive with the checked values.
        result.addProperty("writer", owner); result.addProperty("seq", exact);
    }
    static void attach(DocumentDriver driver) {
        DraftChannel channel = new DraftChannel();
        // Each driver gets its own channel, so upload, order and confirmed state never cross
        // documents.
        driver.onMessage("drafts", value -> channel.receive(driver, value));
        WorldDraftHost.bind(driver);
        // On close, the partial upload and patch bases are dropped and prefs are flushed.
        driver.onClose(() -> { channel.upload = null; channel.confirmed.clear(); EditorPrefs.flush(); });
    }
    private void receive(DocumentDriver driver, JsonElement element) {
        receive(driver, element, false);
    }
    private void receive(DocumentDriver driver, JsonElement element, boolean afterDocument) {
        // Server sessions, non-object messages and messages over 8192 serialized chars are dropped
        // with no reply. The size cap also bounds every chunk.
        if (driver.serverSession() || element == null || !element.isJsonObject()
                || element.toString().length() > 8192) return;
        JsonObject value = element.getAsJsonObject();
        JsonObject result = new JsonObject();
        try {
            String operation = text(value, "op");
            result.addProperty("op", operation);
            // Raw fields are echoed before any check so that even a rejection reply shows which
            // request it answers; the offset is echoed as "part".
            if (value.has("writer")) result.add("writer", value.get("writer"));
            if (value.has("seq")) result.add("seq", value.get("seq"));
            if (value.has("upload")) result.add("upload", value.get("upload"));
            if (value.has("offset")) result.add("part", value.get("offset"));
            boolean mutation = operation.equals("put") || operation.equals("patch")
                || operation.equals("clear") || operation.equals("begin")
                || operation.equals("chunk");
            // A mutation that arrives before the document exists is retried once on the client
            // thread. If the document is still missing then, requireOwner rejects it.
            if (mutation && !afterDocument && driver.document() == null) {
                Minecraft.getInstance().schedule(() -> receive(driver, element, true)); return;
            }
            if (mutation) requireOwner(driver.document(), value, result);
            // Any op that carries a key has it checked, including get.
            String key = value.has("key") ? text(value, "key") : null;
            if (key != null) {
                if (!EditorPrefs.validDraftKey(key))
                    throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.draftchannel.f3268f60e7"));
                result.addProperty("key", key);
            }
            switch (operation) {
            // The host is bound again on the client thread, and nothing happens if the document
            // has gone by then; the current prefs follow.
            case "world_bind" -> Minecraft.getInstance().schedule(() -> {
                if (driver.document() == null) return;
                WorldDraftHost.bind(driver);
                driver.patch("prefs", EditorPrefs.read());
            });
            case "get" -> {
                // Without a key the whole prefs state is patched; with a key only that draft is
                // returned in the reply.
                if (key == null) driver.patch("prefs", EditorPrefs.read());
                else result.add("value", EditorPrefs.getDraft(key));
            }
            case "clear" -> {
                if (key == null) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.draftchannel.90f6939518"));
                long sequence = result.get("seq").getAsLong();
                // A replay of the same sequence skips the clear but still sends prefs and is
                // reported accepted, so the sender gets the same answer.
                if (!order.duplicate(key, sequence, "clear")) {
                    if (!EditorPrefs.clearDraft(key))
                        throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.draftchannel.e6dfadcb70"));
                    order.commit(key, sequence, "clear");
                    // Writing a key abandons any upload still open for it.
                    if (upload != null && upload.key.equals(key)) upload = null;
                    confirmed.remove(key);
                }
                driver.patch("prefs", EditorPrefs.read());
            }
            case "put" -> {
                if (key == null) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.draftchannel.90f6939518"));
                long sequence = result.get("seq").getAsLong();
                String valueField = text(value, "value");
                // The fingerprint includes the value, so the same sequence with a different value
                // is an error rather than a replay.
                String fingerprint = "put:" + valueField;
                if (!order.duplicate(key, sequence, fingerprint)) {
                    if (!EditorPrefs.putDraft(key, valueField))
                        throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.draftchannel.226154fa85"));
                    order.commit(key, sequence, fingerprint);
                    if (upload != null && upload.key.equals(key)) upload = null;
                    remember(key, sequence, valueField);
                }
                driver.patch("prefs", EditorPrefs.read());
            }
            case "patch" -> {
                if (key == null) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.draftchannel.90f6939518"));
                long sequence = result.get("seq").getAsLong();
                // The fingerprint covers the whole message, so only an identical resend counts as
                // a replay.
                String fingerprint = "patch:" + value;
                if (!order.duplicate(key, sequence, fingerprint)) {
                    var base = confirmed.get(key);
                    long baseSequence = value.get("baseSeq").getAsBigDecimal().longValueExact();
                    // The patch applies only to the value this channel last confirmed, at the
                    // exact baseSeq the sender names, and only while the stored draft still equals
                    // it; otherwise the reply carries draft_base_changed.
                    if (base == null || base.sequence != baseSequence
                            || !base.value.equals(EditorPrefs.peekDraft(key))) {
                        result.addProperty("code", "draft_base_changed");
                        throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.draftchannel.16946d4e9f"));
                    }
                    var changes = value.getAsJsonArray("changes");
                    // A patch must hold 1 to 32 changes.
                    if (changes == null || changes.isEmpty() || changes.size() > 32)
                        throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.draftchannel.686dd0840a"));
                    // The first pass checks without building anything. Changes must come in
                    // ascending order, must not overlap (at is never before the end of the
                    // previous removal) and must lie inside the base, while projected tracks the
                    // result length. Example: base "hello world" (11) with {at:0, remove:5,
                    // insert:"howdy"} gives 11 + 5 - 5 = 11.
                    int cursor = 0; long projected = base.value.length();
                    for (var entry : changes) {
                        var change = entry.getAsJsonObject();
                        int at = integer(change, "at"); int remove = integer(change, "remove");
                        // Comparing remove with length - at, rather than at + remove with length,
                        // cannot overflow int.
                        if (at < cursor || at > base.value.length() || remove < 0
                                || remove > base.value.length() - at)
                            throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.draftchannel.87ddb18ce1"));
                        projected += text(change, "insert").length() - remove; cursor = at + remove;
                    }
                    // The merged text must be 1 to 8,388,608 (2^23) chars long.
                    if (projected < 1 || projected > 8_388_608L)
                        throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.draftchannel.474002be44"));
                    // The second pass copies the base between changes. In the example it appends
                    // "" and then "howdy", moves cursor to 5, and the tail " world" completes
                    // "howdy world".
                    var next = new StringBuilder((int) projected); cursor = 0;
                    for (var entry : changes) {
                        var change = entry.getAsJsonObject();
                        int at = integer(change, "at");
                        next.append(base.value, cursor, at).append(text(change, "insert"));
                        cursor = at + integer(change, "remove");
                    }
                    String merged = next.append(base.value, cursor, base.value.length()).toString();
                    if (!EditorPrefs.putDraft(key, merged))
                        throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.draftchannel.6e047c0773"));
                    // The merged text becomes the new confirmed base, so the next patch must name
                    // this sequence as its baseSeq.
                    order.commit(key, sequence, fingerprint); remember(key, sequence, merged);
                    if (upload != null && upload.key.equals(key)) upload = null;
                }
                driver.patch("prefs", EditorPrefs.read());
            }
            case "begin" -> {
                String token = text(value, "upload"); int length = integer(value, "length");
                if (key == null || token.isBlank() || token.length() > 128 || length < 1
                        || length > 8_388_608)
                    throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.draftchannel.b2176a4247"));
                long sequence = result.get("seq").getAsLong();
                // The fingerprint includes token and length, so a resent begin is a replay only if
                // both match.
                boolean duplicate = order.duplicate(key, sequence, "begin:" + token + ":" + length);
                if (!duplicate) {
                    order.commit(key, sequence, "begin:" + token + ":" + length);
                    // Opening an upload removes the key's patch base until the upload completes.
                    confirmed.remove(key);
                    upload = new Upload(token, key, length, sequence,
                        new StringBuilder(length), System.nanoTime(), new DraftUtf8Counter());
                }
                // A replayed begin reports how much of its matching upload has arrived, so the
                // sender can resume from there. If no matching upload is open, the declared length
                // is reported.
                boolean current = upload != null && upload.key.equals(key)
                    && upload.sequence == sequence && upload.token.equals(token);
                result.addProperty("upload", token); result.addProperty("offset", current ? upload.text.length() : length);
            }
            case "chunk" -> {
                String token = text(value, "upload"); long sequence = result.get("seq").getAsLong();
                // A chunk carries its begin's sequence, and require rejects it once any later
                // write on the key has been committed.
                order.require(key, sequence);
                // The upload expires after 30 seconds without an accepted step; started is
                // refreshed on every chunk.
                if (upload == null || !upload.key.equals(key) || upload.sequence != sequence
                        || !upload.token.equals(token) || System.nanoTime() - upload.started > 30_000_000_000L)
                    throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.draftchannel.c0ec37a81c"));
                String part = text(value, "value"); int offset = integer(value, "offset");
                // The offset must equal the count received so far, so chunks arrive in order with
                // no gap or overlap and never exceed the declared length.
                if (offset != upload.text.length() || part.isEmpty() || part.length() > upload.length - offset)
                    throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.draftchannel.8bb7b29076"));
                boolean done = false;
                if (value.has("done")) {
                    if (!value.get("done").isJsonPrimitive() || !value.getAsJsonPrimitive("done").isBoolean())
                        throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.draftchannel.d2fb397237"));
                    done = value.get("done").getAsBoolean();
                }
                // Separately from the char length, the UTF-8 size of all received text is capped
                // at 8,388,608 bytes.
                if (upload.bytes.append(part) > 8_388_608)
                    throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.draftchannel.fac71915a4"));
                upload.text.append(part);
                // The record is immutable, so it is rebuilt to refresh started while sharing the
                // same builder and counter.
                upload = new Upload(upload.token, upload.key, upload.length,
                    upload.sequence, upload.text, System.nanoTime(), upload.bytes);
                result.addProperty("upload", token); result.addProperty("key", upload.key);
                result.addProperty("offset", upload.text.length()); result.addProperty("done", done);
                if (done) {
                    // Completion requires exactly the declared length before the draft is stored.
                    if (upload.text.length() != upload.length
                            || !EditorPrefs.putDraft(upload.key, upload.text.toString()))
                        throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.draftchannel.5c9fd65bdf"));
                    // The finished upload becomes the patch base under the begin's sequence.
                    remember(upload.key, sequence, upload.text.toString());
                    upload = null; driver.patch("prefs", EditorPrefs.read());
                }
            }
            default -> throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.draftchannel.a0049d9e54"));
            }
            result.addProperty("status", "accepted");
        } catch (RuntimeException error) {
            // The log line carries the echoed op, seq, writer and key; the reply carries the
            // exception message as the reason.
            EditorDiagnostics.failure("drafts.channel", "op=" + result.get("op") + " seq=" + result.get("seq")
                + " writer=" + result.get("writer") + " key=" + result.get("key"), error);
            result.addProperty("status", "rejected");
            result.addProperty("reason", error.getMessage());
        }
        // Every message that got this far, accepted or rejected, gets exactly one reply.
        driver.patch("drafts.result", result);
    }
    /**
     * Only a JSON string is accepted; numbers, booleans, null and missing fields all throw with
     * the field name.
     */
    private static String text(JsonObject value, String field) {
        var element = value.get(field);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString())
            throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.draftchannel.70a6a154de", field));
        return element.getAsString();
    }
    private static int integer(JsonObject value, String field) {
        var element = value.get(field);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber())
            throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.draftchannel.9c0b68e5b3", field));
        // intValueExact throws for fractions and for values outside int range.
        return element.getAsBigDecimal().intValueExact();
    }
}
