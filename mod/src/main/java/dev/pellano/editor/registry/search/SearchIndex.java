/*
 * Builds an immutable, id-sorted index over rows and answers paged text queries and id lookups
 * against it. build lowercases each row into eight searchable fields, including pinyin keys, marks
 * rows holding characters with readings, and posts rows into bigram-hash BitSets while keeping a
 * memory estimate. query takes candidates from the query's rarest bigram, scores each row by its
 * best field with a pinyin fallback, and pages in rank order. A row's sorted position is its bit
 * in every BitSet, and lookup searches the same order.
 */
package dev.pellano.editor.registry.search;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

public final class SearchIndex {
    public static final int MAX_ROWS = 250_000;
    public static final int MAX_TEXT_CHARS = 512;
    public static final int MAX_QUERY = 128;
    public static final int MAX_OFFSET = 10_000;
    public static final int MAX_LIMIT = 200;
    /**
     * 256 MiB, compared against the running estimate during build.
     */
    public static final long MAX_INDEX_BYTES = 256L << 20;

    public record Row(String id, String name, String english, String subtitle, List<String> tags,
            Map<String, Object> fields) {
        public Row(String id, String name, String english, String subtitle, List<String> tags) {
            this(id, name, english, subtitle, tags, Map.of());
        }
        /**
         * name falls back to the id, and english and subtitle fall back to "". tags are copied. A
         * non-empty fields map is wrapped in RowFields unless it already is one, so null field
         * values are rejected here.
         */
        public Row { Objects.requireNonNull(id); name = name == null ? id : name; english = english == null ? "" : english; subtitle = subtitle == null ? "" : subtitle; tags = List.copyOf(tags); fields = fields.isEmpty() ? Map.of() : fields instanceof RowFields ? fields : new RowFields(fields); }
        /**
         * Text before the first colon, or "minecraft" when the id has none.
         */
        public String namespace() { int colon = id.indexOf(':'); return colon < 0 ? "minecraft" : id.substring(0, colon); }
    }
    /**
     * fields holds id, the id after its colon, name, english, subtitle, the full and initials
     * pinyin keys of name plus subtitle, and normalized english. query reads index 2 as name and
     * index 4 as subtitle. letters masks the name and subtitle text plus every reading of its
     * characters.
     */
    private record Entry(Row row, String[] fields, String han, String full, String initials, long letters) { }
    public record Result(List<Row> rows, int total, int nextOffset, boolean done) { }
    private final Entry[] entries; private final Map<Integer, BitSet> grams; private final BitSet hanRows; private final Pinyin pinyin; private final Map<String, Integer> namespaces; private final long estimatedBytes;
    private SearchIndex(Entry[] entries, Map<Integer, BitSet> grams, BitSet hanRows, Pinyin pinyin, Map<String, Integer> namespaces, long bytes) { this.entries = entries; this.grams = grams; this.hanRows = hanRows; this.pinyin = pinyin; this.namespaces = Map.copyOf(namespaces); estimatedBytes = bytes; }

    /**
     * Lowercases, turns ü into v, and removes spaces and straight or curly apostrophes, so "Nü Er"
     * becomes "nver".
     */
    public static String normalize(String s) { return s.toLowerCase(Locale.ROOT).replace("ü", "v").replace(" ", "").replace("'", "").replace("’", ""); }
    /**
     * Bits 0 to 25 stand for a to z and bits 26 to 35 for 0 to 9, so "a1" sets bits 0 and 27.
     */
    private static long letterMask(String s) { long mask = 0; for (char c : s.toCharArray()) if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) mask |= 1L << (c >= 'a' ? c - 'a' : 26 + c - '0'); return mask; }
    public static SearchIndex build(List<Row> rows, Pinyin pinyin, BooleanSupplier cancel, java.util.function.IntConsumer progress) {
        if (rows.size() > MAX_ROWS) throw new IllegalArgumentException("INDEX_LIMIT");
        // Sorting a copy by id fixes each row's position, which is its bit in every BitSet and the
        // order lookup's binary search expects.
        check(cancel); List<Row> sorted = new ArrayList<>(rows); sorted.sort(Comparator.comparing(Row::id)); check(cancel);
        Entry[] out = new Entry[sorted.size()]; Map<Integer, BitSet> grams = new HashMap<>(); BitSet han = new BitSet(); Map<String, Integer> mods = new TreeMap<>();
        long bytes = 128;
        for (int i = 0; i < sorted.size(); i++) {
            // Every 128 rows, polls cancellation and reports how many rows are done.
            if ((i & 127) == 0) { check(cancel); progress.accept(i); }
            Row r = sorted.get(i); String id = r.id().toLowerCase(Locale.ROOT), name = r.name().toLowerCase(Locale.ROOT), en = r.english().toLowerCase(Locale.ROOT), sub = r.subtitle().toLowerCase(Locale.ROOT);
            if (id.length() > MAX_TEXT_CHARS || name.length() > MAX_TEXT_CHARS || en.length() > MAX_TEXT_CHARS || sub.length() > MAX_TEXT_CHARS || r.tags().size() > 4096) throw new IllegalArgumentException("INDEX_LIMIT");
            for (String tag : r.tags()) if (tag.length() > MAX_TEXT_CHARS) throw new IllegalArgumentException("INDEX_LIMIT");
            // path is the id after the first colon, or the whole id when there is none, since
            // indexOf returns -1. The joining space between name and subtitle is dropped by key.
            String path = id.substring(id.indexOf(':') + 1); String hanText = name + " " + sub; String full = pinyin.key(hanText, false), initial = pinyin.key(hanText, true);
            String[] fields = {id, path, name, en, sub, full, initial, normalize(en)};
            out[i] = new Entry(r, fields, hanText, full, initial, letterMask(allReadings(hanText, pinyin)));
            if (pinyin.hasHan(hanText)) han.set(i); mods.merge(r.namespace(), 1, Integer::sum);
            // Adds per-row overhead, the payload of extra fields other than id, name, subtitle,
            // tags and search_key, every field and tag string at two bytes per char, and the byte
            // growth of each BitSet the row touches. It throws once the total passes
            // MAX_INDEX_BYTES.
            bytes += 48 + r.fields().size() * 32L;
            for (Map.Entry<String, Object> extra : r.fields().entrySet()) if (!Set.of("id","name","subtitle","tags","search_key").contains(extra.getKey())) bytes += payloadBytes(extra.getValue());
            bytes += 240; for (String f : fields) bytes += 40 + 2L * f.length(); for (String tag : r.tags()) bytes += 48 + 2L * tag.length();
            Set<Integer> unique = new HashSet<>();
            // Collects the row's bigrams first so each bucket is touched once per row.
            for (String f : fields) for (int j = 0; j + 1 < f.length(); j++) unique.add(gram(f.charAt(j), f.charAt(j + 1)));
            for (int g : unique) { BitSet bits = grams.computeIfAbsent(g, unused -> new BitSet()); long before = bits.size() / 8; bits.set(i); bytes += bits.size() / 8 - before; }
            if (bytes > MAX_INDEX_BYTES) throw new IllegalArgumentException("INDEX_LIMIT");
        }
        check(cancel); progress.accept(out.length); return new SearchIndex(out, Map.copyOf(grams), han, pinyin, mods, bytes + (long) grams.size() * 96);
    }
    private static long payloadBytes(Object value) {
        if (value instanceof Map<?, ?> map) { long bytes = 64 + (long) map.size() * 40; for (Object v : map.values()) bytes += payloadBytes(v); return bytes; }
        if (value instanceof List<?> list) { long bytes = 32 + (long) list.size() * 8; for (Object v : list) bytes += payloadBytes(v); return bytes; }
        if (value instanceof String text) return 40 + (long) text.length() * 2;
        return 24;
    }
    /**
     * Hashes a character pair into one of 1024 buckets: the product wraps in int arithmetic, and
     * the top ten bits are kept. Different pairs can share a bucket, so postings over-include rows
     * that query then re-checks by substring rank.
     */
    private static int gram(char a, char b) { return ((31 * a + b) * 0x9e3779b9) >>> 22 & 1023; }
    /**
     * Appends every reading of every character, not only the first, so query's letter filter also
     * admits matches through alternate readings.
     */
    private static String allReadings(String s, Pinyin p) { StringBuilder b = new StringBuilder(s); for (char c : s.toCharArray()) { String[] rs = p.readings(c); if (rs != null) for (String r : rs) b.append(r); } return b.toString(); }
    /**
     * isInterrupted leaves the interrupt flag set.
     */
    private static void check(BooleanSupplier cancel) { if (cancel.getAsBoolean() || Thread.currentThread().isInterrupted()) throw new CancellationException(); }
    public int size() { return entries.length; } public long estimatedBytes() { return estimatedBytes; } public Map<String, Integer> namespaces() { return namespaces; } public List<Row> allRows() { return java.util.Arrays.stream(entries).map(Entry::row).toList(); }
    public record Lookup(List<Row> rows, List<String> missing) { }
    /**
     * Accepts at most 64 ids. Each is found by binary search and reported in rows or missing in
     * the given order, so repeated ids appear repeatedly.
     */
    public Lookup lookup(List<String> ids, BooleanSupplier cancel) {
        if (ids.size() > 64) throw new IllegalArgumentException("BAD_REQUEST");
        List<Row> rows = new ArrayList<>(); List<String> missing = new ArrayList<>();
        for (String id : ids) {
            check(cancel); int lo = 0, hi = entries.length - 1; Row found = null; // Entries are id-sorted.
            while (lo <= hi) { int mid = (lo + hi) >>> 1; int cmp = entries[mid].row().id().compareTo(id); if (cmp == 0) { found = entries[mid].row(); break; } if (cmp < 0) lo = mid + 1; else hi = mid - 1; }
            if (found == null) missing.add(id); else rows.add(found);
        }
        return new Lookup(List.copyOf(rows), List.copyOf(missing));
    }

    public Result query(String raw, int offset, int limit, Set<String> namespaces, Set<String> tags, BooleanSupplier cancel) {
        if (raw.length() > MAX_QUERY || offset < 0 || offset > MAX_OFFSET || limit < 1 || limit > MAX_LIMIT) throw new IllegalArgumentException("BAD_REQUEST");
        String q = normalize(raw); BitSet candidates = new BitSet(entries.length); check(cancel);
        // With no text, namespace or tag filter, pages straight over the id-sorted entries. For
        // 1000 rows, offset 990 and limit 20, this gives 10 rows, nextOffset 1000 and done true.
        if (q.isEmpty() && namespaces.isEmpty() && tags.isEmpty()) {
            int end = Math.min(entries.length, offset + limit);
            List<Row> page = new ArrayList<>(limit); for (int i = offset; i < end; i++) page.add(entries[i].row());
            return new Result(List.copyOf(page), entries.length, offset + page.size(), offset + page.size() >= entries.length);
        }
        // Any field containing q contains each of its bigrams, so the smallest matching bucket
        // still holds every such row, and a bigram with no bucket leaves none. Rows with readings
        // are added whenever q has an ASCII letter or digit, since pinyin matches need not share
        // bigrams with any field. Queries under two characters scan every row.
        if (q.length() >= 2) { BitSet smallest = null; for (int j = 0; j + 1 < q.length(); j++) { BitSet b = grams.get(gram(q.charAt(j), q.charAt(j + 1))); if (b == null) { smallest = new BitSet(); break; } if (smallest == null || b.cardinality() < smallest.cardinality()) smallest = b; } if (smallest != null) candidates.or(smallest); if (letterMask(q) != 0) candidates.or(hanRows); }
        else candidates.set(0, entries.length);
        List<Row>[] ranked = new List[4]; for (int k = 0; k < 4; k++) ranked[k] = new ArrayList<>(); int[] counts = new int[4]; long required = letterMask(q); int examined = 0;
        for (int i = candidates.nextSetBit(0); i >= 0; i = candidates.nextSetBit(i + 1)) {
            if ((examined++ & 63) == 0) check(cancel); Entry e = entries[i]; Row row = e.row(); if (!namespaces.isEmpty() && !namespaces.contains(row.namespace())) continue; if (!row.tags().containsAll(tags)) continue; int score = 4;
            for (String field : e.fields()) score = Math.min(score, rank(field, q));
            // The pinyin fallback runs only for rows no field matched that hold characters with
            // readings and whose letter mask covers every letter and digit of q. It tries name,
            // then subtitle.
            if (score > 0 && !q.isEmpty() && (e.letters() & required) == required && hanRows.get(i) && score == 4) { score = Math.min(score, pinyin.rank(e.fields()[2], q)); if (score == 4 && !e.fields()[4].isEmpty()) score = Math.min(score, pinyin.rank(e.fields()[4], q)); }
            // Each rank counts all its hits but keeps only the first offset + limit rows, enough
            // for any page from offset. Rows within a rank stay in id order.
            if (score != 4) { counts[score]++; if (ranked[score].size() < offset + limit) ranked[score].add(row); }
        }
        check(cancel); List<Row> result = new ArrayList<>(); int skip = offset, total = java.util.Arrays.stream(counts).sum();
        // Skips offset rows across ranks in order. With counts [2,5,0,10], offset 4 and limit 3,
        // rank 0 is skipped whole, leaving skip 2, and rows 2 to 4 of rank 1 fill the page. That
        // gives next 7 of a total of 17, so done is false.
        for (int rank = 0; rank < 4 && result.size() < limit; rank++) { if (skip >= counts[rank]) { skip -= counts[rank]; continue; } List<Row> bucket = ranked[rank]; for (int j = skip; j < bucket.size() && result.size() < limit; j++) result.add(bucket.get(j)); skip = 0; }
        int next = offset + result.size(); return new Result(List.copyOf(result), total, next, next >= total);
    }
    /**
     * Returns 0 for an empty query or an exact match, 1 for a prefix, 2 when some occurrence
     * follows a non-letter, non-digit character, 3 for any other occurrence and 4 for none. For
     * "minecraft:oak_log" and "log", the hit at index 14 follows '_' and scores 2.
     */
    private static int rank(String text, String q) {
        if (q.isEmpty() || text.equals(q)) return 0;
        if (text.startsWith(q)) return 1;
        boolean found = false; int pos; for (int from = 0; (pos = text.indexOf(q, from)) >= 0; from = pos + 1) { found = true; if (pos > 0 && !Character.isLetterOrDigit(text.charAt(pos - 1))) return 2; }
        return found ? 3 : 4;
    }
}
