/*
 * Holds one history entry and normalises every field it receives, whether it comes from a call
 * site through draft, from the store through withIdentity, or from a journal line through
 * fromJson, since all three paths go through the one constructor. Short texts pass through text,
 * which turns control and format characters into spaces and caps them by code point. The note and
 * tags go through the stricter note and tags helpers, which throw instead of cutting. toJson and
 * fromJson mirror each other: empty optional fields are left out on the way out and read back as
 * empty strings, an empty list or zero. Only the note, the tags, editedBy and editedAt can change,
 * through the package-private edit.
 */
package dev.pellano.editor.history;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * One history entry. Its identity and content are final; only the note, the tags and
 * {@code editedBy}/{@code editedAt} change, each time an entry is edited.
 */
public final class HistoryRecord {
    /**
     * The outcome must equal one of these exactly, case included; the constructor throws for any
     * other value.
     */
    public static final Set<String> OUTCOMES = Set.of("ok", "pending", "rejected", "denied", "note");
    public static final int MAX_NOTE = 500;
    public static final int MAX_TAGS = 8;
    public static final int MAX_TAG = 32;
    public static final int MAX_TEXT = 200;
    public static final int MAX_DETAIL = 2_048;
    /**
     * The tag pattern is applied after trimming and lower-casing; its length bound of 1 to 32 is
     * the limit that MAX_TAG reports in the error message, so the two must stay equal.
     */
    private static final Pattern TAG = Pattern.compile("[a-z0-9_.-]{1,32}");

    public final long id;
    public final long time;
    public final String actorId;
    public final String actorName;
    public final String action;
    public final String target;
    public final String outcome;
    public final String code;
    public final String node;
    public final String requestId;
    /**
     * Always a new object built by boundedDetail, never the caller's instance, and toJson hands
     * out only a deep copy of it.
     */
    public final JsonObject detail;

    private String note;
    private List<String> tags;
    private String editedBy;
    private long editedAt;

    public HistoryRecord(long id, long time, String actorId, String actorName, String action,
                         String target, String outcome, String code, String node,
                         String requestId, JsonObject detail, String note, List<String> tags,
                         String editedBy, long editedAt) {
        // The outcome is checked before any field is assigned. HistoryStore.replay catches this
        // exception and counts the journal line as skipped.
        if (!OUTCOMES.contains(outcome)) throw new IllegalArgumentException("Unknown outcome " + outcome);
        this.id = id;
        this.time = time;
        // Identity fields are capped at 64 code points, the request id at 80 and the target at
        // MAX_TEXT; longer values are cut, not rejected.
        this.actorId = text(actorId, 64);
        this.actorName = text(actorName, 64);
        this.action = text(action, 64);
        this.target = text(target, MAX_TEXT);
        this.outcome = outcome;
        this.code = text(code, 64);
        this.node = text(node, 64);
        this.requestId = text(requestId, 80);
        this.detail = boundedDetail(detail);
        // Unlike the text fields, an overlong note or an invalid tag makes construction throw
        // rather than being trimmed.
        this.note = note(note);
        this.tags = tags(tags);
        // An empty editedBy with editedAt 0 means the entry was never edited; toJson decides
        // whether to write the edited block from editedAt alone.
        this.editedBy = text(editedBy, 64);
        this.editedAt = editedAt;
    }

    /** The incomplete entry a call site hands over; the history assigns its identity. */
    public static HistoryRecord draft(String actorId, String actorName, String action,
                                      String target, String outcome, String code, String node,
                                      String requestId, JsonObject detail, String note,
                                      List<String> tags) {
        // Id and time stay 0 until HistoryStore.add calls withIdentity, and editedAt 0 marks the
        // draft as unedited.
        return new HistoryRecord(0L, 0L, actorId, actorName, action, target, outcome, code,
                node, requestId, detail, note, tags, "", 0L);
    }

    /**
     * Builds a new record because id and time are final; every value passes through the
     * constructor's normalisation again.
     */
    HistoryRecord withIdentity(long recordId, long recordTime) {
        return new HistoryRecord(recordId, recordTime, actorId, actorName, action, target,
                outcome, code, node, requestId, detail, note, tags, editedBy, editedAt);
    }

    public String note() { return note; }
    public List<String> tags() { return tags; }
    public String editedBy() { return editedBy; }
    public long editedAt() { return editedAt; }

    /**
     * A null note or null tag list leaves that field alone, while an empty note clears it and an
     * empty list drops all tags. editedBy and editedAt are overwritten on every call.
     */
    void edit(String newNote, List<String> newTags, String by, long at) {
        if (newNote != null) note = note(newNote);
        if (newTags != null) tags = tags(newTags);
        editedBy = text(by, 64);
        editedAt = at;
    }

    public JsonObject toJson() {
        var json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("time", time);
        var actor = new JsonObject();
        actor.addProperty("id", actorId);
        actor.addProperty("name", actorName);
        json.add("actor", actor);
        json.addProperty("action", action);
        json.addProperty("target", target);
        json.addProperty("outcome", outcome);
        // Empty optional fields are omitted; fromJson reads their absence back as empty strings,
        // so they survive the round trip.
        if (!code.isEmpty()) json.addProperty("code", code);
        if (!node.isEmpty()) json.addProperty("node", node);
        if (!requestId.isEmpty()) json.addProperty("requestId", requestId);
        // The deep copy means a caller cannot change this record's detail through the returned
        // JSON.
        if (detail.size() > 0) json.add("detail", detail.deepCopy());
        if (!note.isEmpty()) json.addProperty("note", note);
        if (!tags.isEmpty()) {
            var array = new JsonArray();
            tags.forEach(array::add);
            json.add("tags", array);
        }
        if (editedAt > 0) {
            var edited = new JsonObject();
            edited.addProperty("by", editedBy);
            edited.addProperty("at", editedAt);
            json.add("edited", edited);
        }
        return json;
    }

    /**
     * Expects the shape that toJson writes: a missing id, time or actor object throws, while
     * absent optional fields default to empty. The constructor then re-applies every limit, so a
     * bad outcome, an overlong note or an invalid tag in stored JSON also throws.
     */
    public static HistoryRecord fromJson(JsonObject json) {
        var actor = json.getAsJsonObject("actor");
        var edited = json.has("edited") ? json.getAsJsonObject("edited") : null;
        var tags = new ArrayList<String>();
        if (json.has("tags")) {
            json.getAsJsonArray("tags").forEach(tag -> tags.add(tag.getAsString()));
        }
        return new HistoryRecord(
                json.get("id").getAsLong(),
                json.get("time").getAsLong(),
                string(actor, "id"),
                string(actor, "name"),
                string(json, "action"),
                string(json, "target"),
                string(json, "outcome"),
                string(json, "code"),
                string(json, "node"),
                string(json, "requestId"),
                json.has("detail") ? json.getAsJsonObject("detail") : new JsonObject(),
                string(json, "note"),
                tags,
                edited == null ? "" : string(edited, "by"),
                edited == null ? 0 : edited.get("at").getAsLong());
    }

    /**
     * The length is checked in code points, and clean maps each code point to exactly one, so the
     * count holds afterwards. For example, 500 emoji (1,000 chars) pass, while 501 throw.
     */
    public static String note(String note) {
        if (note == null) return "";
        if (note.codePointCount(0, note.length()) > MAX_NOTE) {
            throw new IllegalArgumentException("note is longer than " + MAX_NOTE + " characters");
        }
        return clean(note, true);
    }

    /**
     * The count limit applies before duplicates are merged, so nine entries throw even if they
     * name fewer distinct tags. Null or blank entries become an empty string and fail the pattern.
     * Duplicates after normalising are kept once, in first-seen order: ["Ops", " ops ", "db"]
     * becomes [ops, db]. The result is unmodifiable.
     */
    public static List<String> tags(List<String> tags) {
        if (tags == null) return List.of();
        if (tags.size() > MAX_TAGS) throw new IllegalArgumentException("at most " + MAX_TAGS + " tags");
        var out = new ArrayList<String>();
        for (String raw : tags) {
            String tag = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
            if (!TAG.matcher(tag).matches()) {
                throw new IllegalArgumentException("invalid tag '" + raw
                        + "' (a-z 0-9 _ . -, at most " + MAX_TAG + ")");
            }
            if (!out.contains(tag)) out.add(tag);
        }
        return List.copyOf(out);
    }

    /** Replace control and format characters with spaces and cap the length by code point. */
    static String text(String value, int limit) {
        if (value == null) return "";
        String clean = clean(value, false);
        if (clean.codePointCount(0, clean.length()) <= limit) return clean;
        // Cutting at offsetByCodePoints keeps surrogate pairs whole. With limit 64, a
        // 70-code-point string keeps its first 64 code points, which can be more than 64 chars.
        return clean.substring(0, clean.offsetByCodePoints(0, limit));
    }

    /**
     * With newlines true, only '\n' survives as a line break. Carriage returns, tabs, other ISO
     * controls, format characters and Unicode line or paragraph separators each become one space,
     * so the number of code points never changes.
     */
    private static String clean(String text, boolean newlines) {
        var out = new StringBuilder();
        text.codePoints().forEach(c -> {
            int type = Character.getType(c);
            if (newlines && c == '\n') out.append('\n');
            else if (Character.isISOControl(c) || type == Character.FORMAT
                    || type == Character.LINE_SEPARATOR || type == Character.PARAGRAPH_SEPARATOR) {
                out.append(' ');
            } else out.appendCodePoint(c);
        });
        return out.toString();
    }

    /**
     * Key names are cut to 40 code points and string values to MAX_TEXT. After each entry the
     * whole object is serialised and measured. The first entry that pushes it past MAX_DETAIL
     * characters is removed and truncated is set to true. No later entries are copied, even small
     * ones.
     */
    private static JsonObject boundedDetail(JsonObject detail) {
        if (detail == null) return new JsonObject();
        var out = new JsonObject();
        for (var entry : detail.entrySet()) {
            var value = entry.getValue();
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                out.addProperty(text(entry.getKey(), 40), text(value.getAsString(), MAX_TEXT));
            } else {
                // Nested values are stored whole; the size cap below drops the entry
                // rather than cutting a document in the middle.
                out.add(text(entry.getKey(), 40), value.deepCopy());
            }
            if (out.toString().length() > MAX_DETAIL) {
                out.remove(text(entry.getKey(), 40));
                out.addProperty("truncated", true);
                break;
            }
        }
        return out;
    }

    /**
     * A missing key and a JSON null both read as an empty string; an object or array value makes
     * getAsString throw.
     */
    private static String string(JsonObject json, String key) {
        var value = json.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
