/*
 * Cuts a registry result's entries into JSON pages that each stay within MAX_CHARS when
 * serialized. Each page comes from envelope, built over complete: the context fields come first,
 * then version 1, generation, name and the page's rows. It also carries its offset into the full
 * list, the full total and a done flag that is true only on the last page. splitLossless hands the
 * whole result to RegistryFragments when a single row could never fit.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.pellano.editor.EditorI18n;

import java.util.ArrayList;
import java.util.List;

/** Splits one complete detached registry result into transfer pages. */
public final class RegistryPages {
  public static final int MAX_CHARS = 24_000;

  private RegistryPages() {}

  public static List<JsonObject> split(
      String name, String generation, JsonArray entries) {
    return split(name, generation, entries, new JsonObject());
  }

  public static List<JsonObject> split(
      String name, String generation, JsonArray entries, JsonObject context) {
    return split(name, generation, entries, context, MAX_CHARS);
  }

  /**
   * Pages the rows normally; if any single row is too large to fit in a page,
   * the complete result is sent as versioned fragments instead.
   */
  public static List<JsonObject> splitLossless(
      String name, String generation, JsonArray entries, JsonObject context) {
    var emptyEnvelope =
        envelope(name, generation, 0, entries.size(), new JsonArray(), context)
            .toString()
            .length();
    var overhead = emptyEnvelope + 64;
    for (JsonElement entry : entries) {
      // Uses the same test that makes split reject a row, so any row split would refuse sends the
      // complete result through fragmentation instead.
      if (entry.toString().length() + 1 > MAX_CHARS - overhead) {
        return RegistryFragments.split(
            complete(name, generation, entries, context));
      }
    }
    return split(name, generation, entries, context);
  }

  public static List<JsonObject> split(
      String name, String generation, JsonArray entries, JsonObject context,
      int maxChars) {
    var pages = new ArrayList<JsonObject>();
    var page = new JsonArray();
    int offset = 0, chars = 0;
    if (maxChars < 1024 || maxChars > MAX_CHARS) {
      throw new IllegalArgumentException(
          EditorI18n.tr("cadeditor.message.registrypages.41bc1b9f30"));
    }
    var emptyEnvelope =
        envelope(name, generation, 0, entries.size(), new JsonArray(), context)
            .toString()
            .length();
    // The 64 spare chars leave room for later pages, whose offset can have more digits than the 0
    // measured here.
    var overhead = emptyEnvelope + 64;
    var budget = maxChars - overhead;
    for (JsonElement entry : entries) {
      // The extra char accounts for the comma between array elements.
      var size = entry.toString().length() + 1;
      // Rows are tested against MAX_CHARS, not the caller's budget, so a row between the two still
      // passes and gets a page of its own. Example: with maxChars 20,000 and overhead 200, a
      // 21,000-char row sits alone on a page under 24,000.
      if (size > MAX_CHARS - overhead) {
        throw new IllegalArgumentException(
            EditorI18n.tr("cadeditor.message.registrypages.2171f491df",
                name, size,
                entry.isJsonObject()
                    ? " id=" + entry.getAsJsonObject().get("id")
                        + " fields="
                        + entry.getAsJsonObject().entrySet().stream()
                            .map(e -> e.getKey()
                                + ":" + e.getValue().toString().length())
                            .toList()
                    : " type=non-object"));
      }
      // A page closes only when it already holds a row, so a page's first row is always taken.
      // Example: budget 100 and row sizes 40, 40, 40 give pages at offsets 0 and 2.
      if (!page.isEmpty() && chars + size > budget) {
        pages.add(envelope(name, generation, offset, entries.size(), page, context));
        offset += page.size();
        page = new JsonArray();
        chars = 0;
      }
      page.add(entry);
      chars += size;
    }
    // Always adds the last page, so empty input still yields one page with no rows, total 0 and
    // done true.
    pages.add(envelope(name, generation, offset, entries.size(), page, context));
    return pages;
  }

  private static JsonObject envelope(
      String name,
      String generation,
      int offset,
      int total,
      JsonArray entries,
      JsonObject context) {
    var page = complete(name, generation, entries, context);
    // Overrides the values from complete, so total is the whole list's size rather than this
    // page's.
    page.addProperty("offset", offset);
    page.addProperty("total", total);
    page.addProperty("done", offset + entries.size() == total);
    if (page.toString().length() > MAX_CHARS) {
      throw new IllegalArgumentException(
          EditorI18n.tr("cadeditor.message.registrypages.9892d5b6fe"));
    }
    return page;
  }

  private static JsonObject complete(
      String name, String generation, JsonArray entries, JsonObject context) {
    var page = new JsonObject();
    // Context goes in first, so any context key that shares a name with a fixed field is
    // overwritten by that field.
    context.entrySet().forEach(e -> page.add(e.getKey(), e.getValue()));
    page.addProperty("version", 1);
    page.addProperty("generation", generation);
    page.addProperty("name", name);
    page.addProperty("offset", 0);
    page.addProperty("total", entries.size());
    page.add("entries", entries);
    page.addProperty("done", true);
    return page;
  }
}
