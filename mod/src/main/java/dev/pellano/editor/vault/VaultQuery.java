/*
 * Parses a search string into field terms and bare words, then tests vault subjects against it.
 * parse splits on whitespace, recognizes an optional leading '-', quoted values and known field:
 * prefixes, and turns each field token into a Term; numeric fields become inclusive min/max ranges
 * through range and the size and age parsers. matches requires every Term to pass, or to fail when
 * negated, and then the bare words, comparing text case-insensitively with an optional Pinyin
 * matcher. The now timestamp passed to parse is the reference point for saved and updated ages.
 */
package dev.pellano.editor.vault;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.registry.search.Pinyin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses and evaluates the local Vault query language. */
public final class VaultQuery {
    /**
     * Field names accepted before a colon; amount is also listed in ALIASES, so it resolves to
     * count.
     */
    public static final List<String> FIELDS = List.of("item", "name", "lore", "tag", "note", "count", "amount", "size", "saved", "updated", "page", "kind");
    private static final Map<String, String> ALIASES = Map.of("amount", "count", "bytes", "size");
    /**
     * Maps accepted kind: spellings to canonical kinds, e.g. player and preset both become
     * player_preset.
     */
    private static final Map<String, String> KINDS = Map.of("item", "item", "entity", "entity", "block", "block", "player_preset", "player_preset", "player", "player_preset", "preset", "player_preset");
    private static final Pattern COUNT = Pattern.compile("\\d{1,10}");
    /**
     * A size with up to three decimals and an optional unit, e.g. "1.5kb" or "300".
     */
    private static final Pattern SIZE = Pattern.compile("(\\d{1,10}(?:\\.\\d{1,3})?)(b|k|kb|kib|m|mb|mib)?");
    /**
     * Ages require a unit of minutes, hours or days, e.g. "2h"; a bare number fails.
     */
    private static final Pattern AGE = Pattern.compile("(\\d{1,6}(?:\\.\\d{1,3})?)(m|h|d)");

    private final List<Term> terms;
    private final List<String> words;
    /**
     * bare joins the words with single spaces so matches can try the whole phrase first.
     */
    private final String bare;
    private final long now;

    private VaultQuery(List<Term> terms, List<String> words, long now) {
        this.terms = terms; this.words = words; bare = String.join(" ", words); this.now = now;
    }

    public boolean isEmpty() { return terms.isEmpty() && words.isEmpty(); }

    /**
     * Every value is lowercased, so matching is case-insensitive; source must be non-null.
     */
    public static VaultQuery parse(String source, long now) {
        List<Term> terms = new ArrayList<>(); List<String> words = new ArrayList<>();
        int index = 0, length = source.length();
        while (index < length) {
            while (index < length && Character.isWhitespace(source.charAt(index))) ++index;
            if (index >= length) break;
            boolean negative = false;
            // A '-' negates only when a non-space character follows; a lone "-" is read as an
            // ordinary word.
            if (source.charAt(index) == '-' && index + 1 < length && !Character.isWhitespace(source.charAt(index + 1))) { negative = true; ++index; }
            StringBuilder value = new StringBuilder(); String field = null; boolean quoted = false;
            while (index < length && !Character.isWhitespace(source.charAt(index))) {
                char ch = source.charAt(index);
                // A quote opens only at the start of a value, so name:"iron sword" keeps its
                // space; a missing closing quote fails the whole query, and characters after the
                // closing quote join the same value.
                if ((ch == '"' || ch == '\'') && value.length() == 0 && !quoted) {
                    int close = source.indexOf(ch, index + 1); if (close < 0) throw new VaultStore.Failure("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultquery.unclosed_quote"));
                    value.append(source, index + 1, close); quoted = true; index = close + 1; continue;
                }
                // Only a known field or alias turns the colon into a separator, so minecraft:stone
                // stays one bare word; once a field is set or the value is quoted, later colons
                // are literal.
                if (ch == ':' && field == null && !quoted) {
                    String prefix = value.toString().toLowerCase(Locale.ROOT);
                    if (FIELDS.contains(prefix) || ALIASES.containsKey(prefix)) { field = ALIASES.getOrDefault(prefix, prefix); value.setLength(0); ++index; continue; }
                }
                value.append(ch); ++index;
            }
            String text = value.toString().strip().toLowerCase(Locale.ROOT);
            // Tokens that end up empty, such as a bare name: or "", are dropped.
            if (text.isEmpty()) continue;
            if (field == null) {
                // A negated bare word becomes a Term with an empty field, tested against the
                // haystack, because plain words can only require a match.
                if (negative) terms.add(new Term("", text, false, 0, 0, true)); else words.add(text);
                continue;
            }
            terms.add(term(field, text, negative));
        }
        // Lists are copied so the query cannot change once built.
        return new VaultQuery(List.copyOf(terms), List.copyOf(words), now);
    }

    private static Term term(String field, String value, boolean negative) {
        return switch (field) {
            // Count values must be 1 to 10 digits; anything else parses as -1, which range
            // rejects.
            case "count" -> { long[] r = range(value, field, text -> COUNT.matcher(text).matches() ? Long.parseLong(text) : -1, false); yield new Term(field, value, false, r[0], r[1], negative); }
            case "size" -> { long[] r = range(value, field, VaultQuery::size, false); yield new Term(field, value, false, r[0], r[1], negative); }
            case "saved", "updated" -> { long[] r = range(value, field, VaultQuery::age, true); yield new Term(field, value, false, r[0], r[1], negative); }
            // Kind terms store the canonical kind, so kind:player and kind:preset both compare
            // against player_preset.
            case "kind" -> { String kind = KINDS.get(value); if (kind == null) throw new VaultStore.Failure("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultquery.bad_kind", value)); yield new Term(field, kind, false, 0, 0, negative); }
            // Text fields become globs only when the value contains '*'; otherwise test uses
            // substring or prefix matching.
            default -> new Term(field, value, value.indexOf('*') >= 0, 0, 0, negative);
        };
    }

    /**
     * Iterative glob match: on mismatch, backtrack to the last '*' and
     * consume one more candidate character — O(|pattern|*|text|)
     * worst case.
     */
    private static boolean matchesGlob(String pattern, String candidate) {
        // star remembers the last '*' seen in the pattern and retry the candidate position it has
        // absorbed up to; e.g. "*ond" against "diamond" retries from each later position until
        // "ond" lines up at the end.
        int p = 0, t = 0, star = -1, retry = 0;
        while (t < candidate.length()) {
            if (p < pattern.length() && pattern.charAt(p) == '*') { star = p++; retry = t; }
            else if (p < pattern.length() && pattern.charAt(p) == candidate.charAt(t)) { ++p; ++t; }
            else if (star >= 0) { p = star + 1; t = ++retry; }
            else return false;
        }
        while (p < pattern.length() && pattern.charAt(p) == '*') ++p;
        // Trailing stars are skipped first, so "dia*" matches "dia" as well as "diamond".
        return p == pattern.length();
    }

    private static long size(String value) {
        Matcher match = SIZE.matcher(value); if (!match.matches()) return -1;
        double amount = Double.parseDouble(match.group(1)); String unit = match.group(2) == null ? "b" : match.group(2);
        // Units are powers of 1024 chosen by first letter: "1.5k" is 1536 bytes and "2mib" is
        // 2,097,152.
        double scale = unit.startsWith("m") ? 1024.0 * 1024.0 : unit.startsWith("k") ? 1024.0 : 1.0;
        return Math.round(amount * scale);
    }

    private static long age(String value) {
        Matcher match = AGE.matcher(value); if (!match.matches()) return -1;
        double amount = Double.parseDouble(match.group(1));
        long unit = switch (match.group(2)) { case "m" -> 60_000L; case "h" -> 3_600_000L; default -> 86_400_000L; };
        // The result is in milliseconds: "2h" becomes 7,200,000 and "1.5d" becomes 129,600,000.
        return Math.round(amount * unit);
    }

    private static long[] range(String value, String field, Amount parser, boolean age) {
        long min = 0, max = Long.MAX_VALUE;
        // value is non-empty here because parse drops empty tokens; a two-character operator is
        // tried first so ">=" is not read as ">".
        String operator = value.startsWith(">=") || value.startsWith("<=") ? value.substring(0, 2) : value.substring(0, 1);
        if (!operator.equals(">=") && !operator.equals("<=") && !operator.equals(">") && !operator.equals("<") && !operator.equals("=")) operator = "";
        String rest = value.substring(operator.length());
        // A dash marks a range only without an operator and after the first character, so "2-5" is
        // [2,5], "5-2" is swapped to [2,5], and "-5" is parsed whole and rejected.
        int dash = operator.isEmpty() ? rest.indexOf('-') : -1;
        if (dash > 0) {
            long low = parser.parse(rest.substring(0, dash)), high = parser.parse(rest.substring(dash + 1));
            if (low < 0 || high < 0) throw bad(field, age); return new long[] {Math.min(low, high), Math.max(low, high)};
        }
        long amount = parser.parse(rest); if (amount < 0) throw bad(field, age);
        // Bounds are inclusive: ">10" gives min 11 and "<10" gives max 9, and the MAX_VALUE check
        // keeps ">" from overflowing. A bare count or size is an exact match, but a bare age only
        // caps it, so saved:2d means saved at most two days ago.
        switch (operator) { case ">" -> min = amount == Long.MAX_VALUE ? amount : amount + 1; case ">=" -> min = amount; case "<" -> max = amount - 1; case "<=" -> max = amount; case "=" -> { min = amount; max = amount; } default -> { if (age) max = amount; else { min = amount; max = amount; } } }
        // An impossible range such as "<0" (min 0, max -1) is kept empty, so it matches nothing.
        if (max < min) max = min - 1;
        return new long[] {min, max};
    }

    private static VaultStore.Failure bad(String field, boolean age) {
        // The age flag selects the age message whatever the field; size gets the size message and
        // every other field the count message.
        String key = age ? "cadeditor.message.vaultquery.bad_age" : field.equals("size") ? "cadeditor.message.vaultquery.bad_size" : "cadeditor.message.vaultquery.bad_count";
        return new VaultStore.Failure("BAD_REQUEST", EditorI18n.tr(key, field + ":"));
    }

    public boolean matches(Subject subject, Pinyin pinyin) {
        // A term rejects the subject when its result equals its negate flag: a plain term must
        // test true and a negated one false.
        for (Term term : terms) if (test(term, subject, pinyin) == term.negate()) return false;
        if (words.isEmpty()) return true;
        String haystack = subject.haystack();
        // When the whole phrase is not found, each word must still appear somewhere, in any order.
        if (text(haystack, bare, pinyin)) return true; // the whole bare phrase matches
        for (String word : words) if (!text(haystack, word, pinyin)) return false; // otherwise every bare word must match
        return true;
    }

    private static boolean text(String value, String needle, Pinyin pinyin) {
        // A null or empty value never matches, so a negated text term always passes for such a
        // subject; needles are already lowercase from parse.
        if (value == null || value.isEmpty()) return false; String lower = value.toLowerCase(Locale.ROOT);
        return lower.contains(needle) || pinyin != null && pinyin.matches(lower, needle);
    }

    /**
     * Inclusive on both ends, matching the bounds built by range.
     */
    private static boolean within(long value, Term term) { return value >= term.min() && value <= term.max(); }

    private boolean test(Term term, Subject subject, Pinyin pinyin) {
        return switch (term.field()) {
            case "" -> text(subject.haystack(), term.text(), pinyin);
            // Tries both the full id and the part after the namespace colon; non-glob terms are
            // prefixes, so item:diamond matches minecraft:diamond_sword but item:sword does not,
            // while a glob must cover a whole string.
            case "item" -> { String id = subject.itemId().toLowerCase(Locale.ROOT), path = id.indexOf(':') >= 0 ? id.substring(id.indexOf(':') + 1) : id; yield term.glob() ? matchesGlob(term.text(), id) || matchesGlob(term.text(), path) : id.startsWith(term.text()) || path.startsWith(term.text()); }
            case "name" -> text(subject.name(), term.text(), pinyin) || text(subject.translated(), term.text(), pinyin);
            case "lore" -> text(subject.lore(), term.text(), pinyin);
            case "note" -> text(subject.note(), term.text(), pinyin);
            // pageId is matched without the Pinyin matcher.
            case "page" -> text(subject.pageName(), term.text(), pinyin) || text(subject.pageId(), term.text(), null);
            // One matching tag is enough to satisfy the term.
            case "tag" -> { for (String tag : subject.tags()) if (term.glob() ? matchesGlob(term.text(), tag.toLowerCase(Locale.ROOT)) : text(tag, term.text(), pinyin)) yield true; yield false; }
            case "kind" -> subject.kind().equals(term.text());
            case "count" -> within(subject.count(), term);
            case "size" -> within(subject.bytes(), term);
            // Age is now minus the timestamp, clamped at 0 so a future timestamp counts as just
            // saved.
            case "saved" -> within(Math.max(0, now - subject.created()), term);
            case "updated" -> within(Math.max(0, now - subject.updated()), term);
            default -> false;
        };
    }

    /**
     * min and max are used only by numeric fields and glob only by item and tag; text holds the
     * lowercased value or the canonical kind.
     */
    private record Term(String field, String text, boolean glob, long min, long max, boolean negate) {}
    @FunctionalInterface private interface Amount { long parse(String value); }

    /** Uniform contract for evaluating a query against any subject type. */
    public interface Subject {
        String kind(); String itemId(); String name(); String translated(); String lore();
        /**
         * pageId and pageName default to empty, and empty values never match, so a subject without
         * pages fails every page: term.
         */
        List<String> tags(); String note(); default String pageId() { return ""; } default String pageName() { return ""; }
        long count(); long bytes(); long created(); long updated(); String haystack();
    }
}
