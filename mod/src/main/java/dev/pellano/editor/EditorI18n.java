/*
 * Translates message keys using a catalog chosen per language. The language comes from a
 * per-thread override set by forLanguage and restored when its Scope closes, or else from the
 * installed client supplier. tr tries the client translation function first when no override is
 * active. It then falls back to the chosen catalog, English, and finally the key itself, and fills
 * placeholders with format. English and Chinese load when the class initializes; other languages
 * load on demand, are merged over English, and are cached.
 */
package dev.pellano.editor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bundled translation table for both the server command and client UI.
 * Unusual language tags fall back to the English catalog.
 */
public final class EditorI18n {
  /**
   * Matches "%%", "%s" and positional "%n$s" where n starts at 1.
   */
  private static final Pattern FORMAT = Pattern.compile("%%|%(?:([1-9][0-9]*)\\$)?s");
  private static final Map<String, String> ENGLISH = load("en_us");
  private static final Map<String, String> CHINESE = load("zh_cn");
  /**
   * The third constructor argument (true) makes the map access-ordered, so once more than 32
   * languages are cached the least recently used one is evicted; the synchronized wrapper
   * serializes callers.
   */
  private static final Map<String, Map<String, String>> EXTRA = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>(16, 0.75f, true) {
    @Override protected boolean removeEldestEntry(Map.Entry<String, Map<String, String>> eldest) { return size() > 32; }
  });
  private static final ThreadLocal<String> REQUEST_LANGUAGE = new ThreadLocal<>();
  /**
   * Until client() is called, locale() resolves to zh_cn and the client lookup returns null, so
   * only the catalogs are used.
   */
  private static volatile Supplier<String> clientLanguage = () -> "zh_cn";
  private static volatile Function<String, String> clientTranslation = key -> null;

  private EditorI18n() {}

  /** Installs the client's active-language and translation lookup. */
  public static void client(Supplier<String> language, Function<String, String> translation) {
    clientLanguage = language; clientTranslation = translation;
  }

  public static String normalize(String requested) {
    if (requested == null) return "en_us";
    // For example, "EN-us" becomes "en_us"; values shorter than 2 characters, longer than 32, or
    // containing other characters become "en_us".
    String value = requested.replace('-', '_').toLowerCase(Locale.ROOT);
    return value.matches("[a-z0-9_]{2,32}") ? value : "en_us";
  }

  public static String locale() {
    String override = REQUEST_LANGUAGE.get();
    return override != null ? override : normalize(clientLanguage.get());
  }

  public static Scope forLanguage(String language) {
    // Saves the outer override so nested scopes restore in order; close on the same thread, for
    // example with try-with-resources.
    String previous = REQUEST_LANGUAGE.get();
    REQUEST_LANGUAGE.set(normalize(language));
    return new Scope(previous);
  }

  /** Restores the previous language override when closed. */
  public static final class Scope implements AutoCloseable {
    private final String previous;
    private Scope(String previous) { this.previous = previous; }
    @Override public void close() {
      if (previous == null) REQUEST_LANGUAGE.remove(); else REQUEST_LANGUAGE.set(previous);
    }
  }

  public static String tr(String key, Object... args) {
    String fallback = null;
    // The client function is only consulted without a per-request override; a result equal to the
    // key counts as missing.
    if (REQUEST_LANGUAGE.get() == null) fallback = clientTranslation.apply(key);
    if (fallback == null || fallback.equals(key)) fallback = catalog(locale()).getOrDefault(key, ENGLISH.getOrDefault(key, key));
    return format(fallback, args);
  }

  public static Map<String, String> catalog(String locale) {
    String normalized = normalize(locale);
    if (normalized.equals("zh_cn")) return CHINESE;
    if (normalized.equals("en_us")) return ENGLISH;
    // A language with no resource maps to the English catalog itself, and that result is cached
    // too, so the file is not looked up again until it is evicted.
    return EXTRA.computeIfAbsent(normalized, key -> {
      Map<String, String> loaded = load(key);
      if (loaded.isEmpty()) return ENGLISH;
      var merged = new LinkedHashMap<String, String>(ENGLISH);
      merged.putAll(loaded);
      return Map.copyOf(merged);
    });
  }

  /** Replaces %s, %n$s and %% placeholders; placeholders without an argument stay as written. */
  static String format(String template, Object... args) {
    Matcher matcher = FORMAT.matcher(template);
    var out = new StringBuilder();
    int sequential = 0;
    while (matcher.find()) {
      String replacement;
      if (matcher.group().equals("%%")) replacement = "%";
      else {
        // Sequential and positional indexes are counted separately: "%2$s %s" with arguments (a,
        // b) gives "b a", and "%3$s" with two arguments stays "%3$s".
        int index = matcher.group(1) == null ? sequential++ : Integer.parseInt(matcher.group(1)) - 1;
        replacement = index < args.length ? String.valueOf(args[index]) : matcher.group();
      }
      // quoteReplacement keeps any $ or \ in an argument literal.
      matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
    }
    matcher.appendTail(out);
    return out.toString();
  }

  private static Map<String, String> load(String locale) {
    String resource = "/assets/cadeditor/lang/" + locale + ".json";
    try (InputStream stream = EditorI18n.class.getResourceAsStream(resource)) {
      if (stream == null) {
        // Only the English and Chinese catalogs are required; other
        // languages fall back to an empty table.
        if (locale.equals("en_us") || locale.equals("zh_cn"))
          throw new IllegalStateException("Missing language resource: " + resource);
        return Map.of();
      }
      JsonObject values = JsonParser.parseReader(
          new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
      var result = new LinkedHashMap<String, String>();
      // Every value is read with getAsString, so a catalog must be a flat object of string values.
      values.entrySet().forEach(entry -> result.put(entry.getKey(), entry.getValue().getAsString()));
      return Map.copyOf(result);
    } catch (IOException failure) {
      throw new UncheckedIOException("Unable to read language resource: " + resource, failure);
    }
  }
}
