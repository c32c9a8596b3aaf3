/*
 * Holds a filter over HistoryRecord entries, built either by parse from space-separated key:value
 * terms or by fromJson, and written back by toJson. The compact constructor normalizes every text
 * field through norm (null to empty, trimmed, cut to 100 by HistoryRecord.text, lowercased),
 * rejects unknown outcomes and negative times. matches applies each non-empty field as an extra
 * condition, so an empty field or a zero time bound filters nothing. Relative and date time values
 * are turned into epoch milliseconds by time.
 */
package dev.pellano.editor.history;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.Set;

/**
 * Filtro del registro, costruito dal linguaggio {@code chiave:valore} dei comandi
 * o da un oggetto JSON con le stesse chiavi. {@code since}/{@code until} sono epoch
 * millisecondi; 0 significa nessun limite.
 */
public record HistoryQuery(
        String actor,    // lowercase: uuid o nome
        String action,   // esatta o prefisso su '.': "house" prende "house.*"
        String outcome,
        String target,   // contiene, lowercase
        String tag,
        String text,     // contiene in nota, target, azione, codice e dettaglio, lowercase
        long since,
        long until
) {

    /**
     * Every field empty and both bounds 0, so it matches every record; isEmpty compares against it
     * using the record's field equality.
     */
    public static final HistoryQuery ALL =
            new HistoryQuery("", "", "", "", "", "", 0, 0);

    /**
     * parse also accepts the aliases "player" and "result", but fromJson accepts only these exact
     * keys.
     */
    private static final Set<String> JSON_KEYS =
            Set.of("actor", "action", "outcome", "target", "tag", "text", "since", "until");

    /**
     * Outcome is checked after lowercasing, so "OK" is accepted when HistoryRecord.OUTCOMES holds
     * "ok".
     */
    public HistoryQuery {
        actor = norm(actor);
        action = norm(action);
        outcome = norm(outcome);
        target = norm(target);
        tag = norm(tag);
        text = norm(text);
        if (!outcome.isEmpty() && !HistoryRecord.OUTCOMES.contains(outcome))
            throw new IllegalArgumentException("unknown outcome '" + outcome + "'");
        if (since < 0 || until < 0) throw new IllegalArgumentException("negative time");
    }

    public boolean isEmpty() {
        return this.equals(ALL);
    }

    /** Stesso filtro, attore sostituito. */
    public HistoryQuery withActor(String newActor) {
        // Goes through the constructor, so the new actor is normalized like any other.
        return new HistoryQuery(newActor, action, outcome, target, tag, text, since, until);
    }

    public boolean matches(HistoryRecord r) {
        // The actor must equal the record's id or name exactly after lowercasing; partial names do
        // not match.
        if (!actor.isEmpty() && !actor.equals(r.actorId.toLowerCase(Locale.ROOT))
                && !actor.equals(r.actorName.toLowerCase(Locale.ROOT))) return false;
        // "house" matches "house" and "house.build" but not "housekeeping"; a filter already
        // ending in "." is used as a prefix as is.
        if (!action.isEmpty() && !r.action.equals(action)
                && !r.action.startsWith(action.endsWith(".") ? action : action + ".")) return false;
        // The filter is lowercased but the record's outcome is compared as stored.
        if (!outcome.isEmpty() && !r.outcome.equals(outcome)) return false;
        if (!target.isEmpty() && !r.target.toLowerCase(Locale.ROOT).contains(target)) return false;
        // Tags are compared exactly against the stored list; the tag command stores them
        // lowercased.
        if (!tag.isEmpty() && !r.tags().contains(tag)) return false;
        // since is inclusive and until exclusive, so the window is [since, until).
        if (since > 0 && r.time < since) return false;
        if (until > 0 && r.time >= until) return false;
        if (!text.isEmpty()) {
            // Fields are joined with newlines so a term from parse, which holds no whitespace,
            // cannot match across two adjacent fields.
            String haystack = (r.note() + "\n" + r.target + "\n" + r.action + "\n" + r.code
                    + "\n" + r.detail).toLowerCase(Locale.ROOT);
            if (!haystack.contains(text)) return false;
        }
        return true;
    }

    /**
     * Parsa i termini {@code chiave:valore}; i termini senza chiave nota finiscono nel
     * testo libero. Il tempo è relativo ({@code 30m 12h 7d 2w}) o una data ISO
     * {@code 2026-11-01}.
     */
    public static HistoryQuery parse(String raw, long now, ZoneId zone) {
        String actor = "", action = "", outcome = "", target = "", tag = "";
        long since = 0, until = 0;
        StringBuilder text = new StringBuilder();
        // A null or blank input yields no terms and so a query equal to ALL.
        for (String term : raw == null ? new String[0] : raw.trim().split("\\s+")) {
            if (term.isEmpty()) continue;
            int colon = term.indexOf(':');
            // Keys are case-insensitive and only count when the colon is past the first character;
            // ":x" and unknown keys such as "foo:bar" go whole into the text. A repeated key keeps
            // its last value, e.g. "player:Steve since:7d broken door" gives actor steve, since
            // now minus 7 days, text "broken door".
            String key = colon > 0 ? term.substring(0, colon).toLowerCase(Locale.ROOT) : "";
            String value = colon > 0 ? term.substring(colon + 1) : term;
            switch (key) {
                case "player", "actor" -> actor = value;
                case "action" -> action = value;
                case "outcome", "result" -> outcome = value;
                case "target" -> target = value;
                case "tag" -> tag = value;
                case "since" -> since = time(value, now, zone);
                case "until" -> until = time(value, now, zone);
                // Free-text terms are rejoined with single spaces in their original order.
                default -> text.append(text.isEmpty() ? "" : " ").append(term);
            }
        }
        return new HistoryQuery(actor, action, outcome, target, tag, text.toString(), since, until);
    }

    /**
     * Filtro da JSON. Le chiavi ignote vengono rifiutate, non scartate.
     */
    public static HistoryQuery fromJson(JsonElement element) {
        // A missing or JSON null filter means no filtering.
        if (element == null || element.isJsonNull()) return ALL;
        if (!element.isJsonObject()) throw new IllegalArgumentException("filter must be an object");
        JsonObject object = element.getAsJsonObject();
        // Any key outside JSON_KEYS fails the whole filter instead of being dropped.
        for (String key : object.keySet())
            if (!JSON_KEYS.contains(key)) throw new IllegalArgumentException("unknown filter " + key);
        return new HistoryQuery(
                string(object, "actor"), string(object, "action"), string(object, "outcome"),
                string(object, "target"), string(object, "tag"), string(object, "text"),
                number(object, "since"), number(object, "until"));
    }

    /**
     * Writes only fields that actually filter, using the keys fromJson accepts.
     */
    public JsonObject toJson() {
        JsonObject object = new JsonObject();
        if (!actor.isEmpty()) object.addProperty("actor", actor);
        if (!action.isEmpty()) object.addProperty("action", action);
        if (!outcome.isEmpty()) object.addProperty("outcome", outcome);
        if (!target.isEmpty()) object.addProperty("target", target);
        if (!tag.isEmpty()) object.addProperty("tag", tag);
        if (!text.isEmpty()) object.addProperty("text", text);
        if (since > 0) object.addProperty("since", since);
        if (until > 0) object.addProperty("until", until);
        return object;
    }

    /** @return istante in epoch millisecondi; {@code 30m 12h 7d 2w} o {@code yyyy-MM-dd}. */
    static long time(String value, long now, ZoneId zone) {
        String v = value.trim().toLowerCase(Locale.ROOT);
        try {
            // Digits followed by one unit letter count back from now: "7d" is 7 × 86,400,000 =
            // 604,800,000 ms before now.
            if (v.matches("\\d+[smhdw]")) {
                long amount = Long.parseLong(v.substring(0, v.length() - 1));
                var unit = switch (v.charAt(v.length() - 1)) {
                    case 's' -> Duration.ofSeconds(1);
                    case 'm' -> Duration.ofMinutes(1);
                    case 'h' -> Duration.ofHours(1);
                    case 'd' -> Duration.ofDays(1);
                    // Only 'w' can reach this branch, since the regex allows just s, m, h, d and
                    // w.
                    default -> Duration.ofDays(7); // w
                };
                // Clamped to 1 so a span reaching before the epoch still sets a bound, instead of
                // 0 (no limit) or a negative value the constructor rejects.
                return Math.max(1, now - unit.multipliedBy(amount).toMillis());
            }
            // Any other value must be an ISO date and becomes the start of that day in the given
            // zone, so "until" with a date excludes that whole day.
            return LocalDate.parse(v).atStartOfDay(zone).toInstant().toEpochMilli();
        } catch (DateTimeParseException | ArithmeticException | NumberFormatException ignored) {
            // ArithmeticException: un valore troppo grande va in overflow →
            // rifiuto col messaggio di formato.
            throw new IllegalArgumentException(
                    "'" + value + "' is not a time: use 30m, 12h, 7d, 2w or 2026-11-01");
        }
    }

    /**
     * null becomes empty; values are trimmed, limited to 100 by HistoryRecord.text, then
     * lowercased.
     */
    private static String norm(String value) {
        return value == null ? "" : HistoryRecord.text(value.trim(), 100).toLowerCase(Locale.ROOT);
    }

    /**
     * Numbers, booleans, arrays and objects are rejected rather than converted to text.
     */
    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        if (value == null || value.isJsonNull()) return "";
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString())
            throw new IllegalArgumentException(key + " must be a string");
        return value.getAsString();
    }

    /**
     * Absent or null gives 0, meaning no bound; strings are rejected rather than parsed.
     */
    private static long number(JsonObject object, String key) {
        JsonElement value = object.get(key);
        if (value == null || value.isJsonNull()) return 0;
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())
            throw new IllegalArgumentException(key + " must be a number");
        return value.getAsLong();
    }
}
