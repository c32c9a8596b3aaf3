/*
 * Splits one complete registry result into JSON fragments whose payload strings, joined in
 * fragmentOffset order, rebuild the result's full serialized text. Each fragment is a copy of one
 * header, which is the result with its entries emptied plus a version, encoding, transfer id, and
 * the text's length and checksum. Each fragment adds its own index, count, offset and a payload
 * slice sized by binary search. Any breached limit throws IllegalArgumentException.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.pellano.editor.EditorI18n;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public final class RegistryFragments {
  public static final String ENCODING = "registry-json-fragments-v1";

  /**
   * Caps the serialized length of the whole result, while MAX_ROWS caps the size of its entries
   * array.
   */
  public static final int MAX_RESPONSE_CHARS = 2 * 1024 * 1024;
  public static final int MAX_ROWS = 16_384;

  // Upper bound for the serialized length of a single framed fragment.
  private static final int MAX_FRAGMENT_PAYLOAD = 24_000;

  /**
   * MAX_WIRE_CHARS caps the summed serialized length of all pages. That sum exceeds the payload
   * length because every page repeats the header and escapes the payload text.
   */
  public static final int MAX_FRAGMENTS = 256;
  public static final int MAX_WIRE_CHARS = 4 * 1024 * 1024;
  /**
   * Shared by every call and thread, so each transfer in one process gets a distinct transferId.
   */
  private static final AtomicLong IDS = new AtomicLong();

  private RegistryFragments() {}

  /**
   * Expects logical to hold an entries array. The returned list cannot be resized, though its
   * pages can still be changed.
   */
  static List<JsonObject> split(JsonObject logical) {
    var rows = logical.getAsJsonArray("entries");
    if (rows.size() > MAX_ROWS) {
      throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.registryfragments.86c6e0613c", MAX_ROWS));
    }
    var payload = logical.toString();
    if (payload.length() > MAX_RESPONSE_CHARS) {
      throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.registryfragments.6fc75456bb", MAX_RESPONSE_CHARS,
              logical.get("name")));
    }
    var header = logical.deepCopy();
    header.add("entries", new JsonArray());
    header.addProperty("version", 2);
    header.addProperty("encoding", ENCODING);
    header.addProperty("transferId", "registry-fragment-" + IDS.incrementAndGet());
    header.addProperty("responseChars", payload.length());
    header.addProperty("checksum", checksum(payload));

    var pages = new ArrayList<JsonObject>();
    var wireChars = 0;
    for (var offset = 0; offset < payload.length(); ) {
      if (pages.size() >= MAX_FRAGMENTS) {
        throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.registryfragments.bf43d9f825", MAX_FRAGMENTS));
      }
      // Binary search for the longest payload slice whose framed page still fits.
      var low = 1;
      // Probing with MAX_FRAGMENTS as both index and count gives those fields their widest value,
      // so the real page is never longer than the probe. Length is measured after serialization,
      // where quotes in the slice gain escapes. So a full 24,000-char slice of JSON text never
      // fits, and the search settles below it.
      var high = Math.min(payload.length() - offset, MAX_FRAGMENT_PAYLOAD);
      var length = 0;
      while (low <= high) {
        var mid = (low + high) >>> 1;
        var probe = frame(header, MAX_FRAGMENTS, MAX_FRAGMENTS, offset,
                payload.substring(offset, offset + mid));
        if (probe.toString().length() <= MAX_FRAGMENT_PAYLOAD) {
          length = mid;
          low = mid + 1;
        } else {
          high = mid - 1;
        }
      }
      // Never split a UTF-16 surrogate pair across transfers.
      if (length > 0 && offset + length < payload.length()
              && Character.isHighSurrogate(payload.charAt(offset + length - 1))
              && Character.isLowSurrogate(payload.charAt(offset + length))) {
        length--;
      }
      // Zero means not even one character fitted beside the header, or the only character that
      // fitted was a high surrogate.
      if (length <= 0) {
        throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.registryfragments.6014f7df92"));
      }
      var page = frame(header, pages.size(), MAX_FRAGMENTS, offset, payload.substring(offset, offset + length));
      wireChars += page.toString().length();
      if (wireChars > MAX_WIRE_CHARS) {
        throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.registryfragments.ed869be17b", MAX_WIRE_CHARS));
      }
      pages.add(page);
      offset += length;
    }
    // Swaps the placeholder count of 256 for the real one, which has at most three digits, so no
    // page grows past the size already checked.
    for (var page : pages) page.addProperty("fragmentCount", pages.size());
    return List.copyOf(pages);
  }

  private static JsonObject frame(
          JsonObject header, int index, int count, int offset, String payload) {
    var page = header.deepCopy();
    page.addProperty("fragmentIndex", index);
    page.addProperty("fragmentCount", count);
    page.addProperty("fragmentOffset", offset);
    page.addProperty("payload", payload);
    return page;
  }

  /**
   * Works on UTF-16 chars, not bytes. Each char is XORed into the 32-bit state, which is then
   * multiplied with int overflow wrapping. The result prints as eight zero-padded lowercase hex
   * digits.
   */
  public static String checksum(String text) {
    var hash = 0x811c9dc5;
    for (var i = 0; i < text.length(); i++) {
      hash ^= text.charAt(i);
      hash *= 0x01000193;
    }
    return String.format(Locale.ROOT, "%08x", hash);
  }
}
