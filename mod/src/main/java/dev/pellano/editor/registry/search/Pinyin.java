/*
 * Loads a table that maps each reading to the characters carrying it, and inverts it into an array
 * of readings per character. key flattens text into first readings or their initials for plain
 * substring indexing. matches and rank run a right-to-left dynamic program that lets a query mix
 * literal characters, full readings, single initials and zh/ch/sh initials. The constructor builds
 * the only state, an immutable map read by every other method.
 */
package dev.pellano.editor.registry.search;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pinyin readings per character, parsed from a generated table. */
public final class Pinyin {
    /**
     * Each array lists a character's readings in the order their entries appear in the table, and
     * index 0 is the one key uses.
     */
    private final Map<Character, String[]> readings;

    public Pinyin(InputStream stream) throws IOException {
        if (stream == null) throw new IOException("Missing generated pinyin table");
        String text;
        // The try-with-resources closes the caller's stream once it has been read.
        try (InputStream input = stream) {
            text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<Character, List<String>> reverse = new HashMap<>();
        // Matches pairs of a quoted lowercase reading and a quoted character string, in either
        // quote style. Each character of the string gets that reading appended, so a character
        // listed under two readings keeps both.
        Matcher matcher = Pattern.compile("[\"']([a-z]+)[\"']\\s*:\\s*[\"']([^\"']*)[\"']").matcher(text);
        while (matcher.find()) {
            String reading = matcher.group(1);
            for (char ch : matcher.group(2).toCharArray()) {
                reverse.computeIfAbsent(ch, c -> new ArrayList<>()).add(reading);
            }
        }
        // A table giving readings to fewer than 8,000 distinct characters is rejected as broken.
        if (reverse.size() < 8_000) throw new IOException("Invalid generated pinyin table: " + reverse.size());
        Map<Character, String[]> out = new HashMap<>();
        reverse.forEach((c, values) -> out.put(c, values.toArray(String[]::new)));
        readings = Map.copyOf(out);
    }

    public String[] readings(char ch) { return readings.get(ch); }

    /**
     * Characters in the table add their first reading, or only its first letter when initials is
     * true. ASCII lowercase letters and digits pass through, and everything else, including spaces
     * and uppercase, is dropped, so "ab 1" gives "ab1".
     */
    public String key(String text, boolean initials) {
        StringBuilder out = new StringBuilder();
        for (char ch : text.toCharArray()) {
            String[] rs = readings(ch);
            if (rs != null) out.append(initials ? rs[0].substring(0,1) : rs[0]);
            else if ((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9')) out.append(ch);
        }
        return out.toString();
    }

    public boolean hasHan(String text) {
        for (char c : text.toCharArray()) if (readings.containsKey(c)) return true;
        return false;
    }

    public boolean matches(String text, String query) { return matches(text, query, false, false); }

    /**
     * Returns 0 when the query covers the text from its start with only non-letters left over, 1
     * when it matches from the start, 3 when it matches from any position, and 4 otherwise; it
     * never returns 2.
     */
    public int rank(String text, String query) {
        if (matches(text, query, true, true)) return 0;
        if (matches(text, query, true, false)) return 1;
        return matches(text, query, false, false) ? 3 : 4;
    }

    /**
     * next[j] is true when query[j..] can be matched by the text after position i, and now[j] is
     * the same for the text from i on. A character with readings may consume its full reading, its
     * first letter or a zh/ch/sh pair. Any character may match itself literally, and non-letters
     * without readings are skipped. Empty text returns false even for an empty query.
     */
    private boolean matches(String text, String query, boolean anchored, boolean whole) {
        int n = text.length(), m = query.length();
        boolean[] next = new boolean[m + 1];
        next[m] = true;
        for (int i = n - 1; i >= 0; i--) {
            char c = text.charAt(i); String[] rs = readings(c);
            boolean[] now = new boolean[m + 1];
            // With whole set, text left after the query is used up may only hold non-letters and
            // non-digits. Han ideographs count as letters, so each one must be consumed.
            now[m] = !whole || ((!Character.isLetterOrDigit(c)) && next[m]);
            for (int j = m - 1; j >= 0; j--) {
                if (c == query.charAt(j) && next[j + 1]) now[j] = true;
                if (rs == null && !Character.isLetterOrDigit(c) && next[j]) now[j] = true;
                if (rs != null) for (String r : rs) {
                    int left = m - j;
                    // Unless whole is set, the rest of the query may end inside a reading: for a
                    // character read "zhong" and query "zh", left is 2, "zhong" starts with "zh",
                    // and now[0] is set.
                    if (!whole && left <= r.length() && r.regionMatches(0, query, j, left)) { now[j] = true; break; }
                    int len = r.length();
                    if (j + len <= m && query.regionMatches(j, r, 0, len) && next[j + len]) now[j] = true;
                    if (query.charAt(j) == r.charAt(0) && next[j + 1]) now[j] = true;
                    if ((r.startsWith("zh") || r.startsWith("ch") || r.startsWith("sh")) && j + 2 <= m
                            && query.regionMatches(j, r, 0, 2) && next[j + 2]) now[j] = true;
                }
            }
            // Anchored accepts only a match that starts at the first character. Otherwise any
            // start i works, and text before it is ignored.
            if (now[0] && (!anchored || i == 0)) return true;
            next = now;
        }
        return false;
    }
}
