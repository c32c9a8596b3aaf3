/*
 * Answers "editor_changelog" messages from a document driver, except in server sessions. A request
 * carries requestId and an optional version. With a version, the reply is that release's full
 * record; without one, it is an index of version, date and item count for each release. Releases
 * are parsed from a bundled markdown resource on first use and cached in a static field. Every
 * request gets a reply through driver.patch with status ok or error.
 */
package dev.pellano.editor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.oriel.mod.client.DocumentDriver;
import dev.pellano.editor.EditorDiagnostics;
import dev.pellano.editor.EditorI18n;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class EditorChangelog {
    /**
     * Matches "## <version>" with an optional "(...)" group. Example: "## 1.2 (beta) notes" gives
     * version "1.2" and date "beta", and the trailing text is ignored.
     */
    private static final Pattern VERSION =
            Pattern.compile("^## +([^ ]+)(?: +[(]([^)]+)[)])?.*$");
    /**
     * Parsed cache; it stays null until a load succeeds, so a failed load is retried on the next
     * request.
     */
    private static JsonArray releases;

    private EditorChangelog() {
    }

    static void attach(DocumentDriver driver) {
        // In server sessions no handler is registered at all.
        if (driver.serverSession()) return;
        driver.onMessage("editor_changelog", data -> {
            JsonObject response = new JsonObject();
            try {
                // A request whose serialized form exceeds 512 chars is rejected before any field
                // is read.
                if (data == null || !data.isJsonObject() || data.toString().length() > 512) {
                    throw new IllegalArgumentException(
                            EditorI18n.tr("cadeditor.message.editorchangelog.1e059cdf57"));
                }
                JsonObject request = data.getAsJsonObject();
                // A missing requestId throws inside Gson and takes the error path, like any other
                // RuntimeException.
                String id = request.get("requestId").getAsString();
                if (id.isBlank() || id.length() > 80)
                    throw new IllegalArgumentException(
                            EditorI18n.tr("cadeditor.message.editorchangelog.e8f88d4950"));
                // The id is echoed before later steps, so error replies from this point on still
                // carry it.
                response.addProperty("requestId", id);
                JsonArray all = notes();
                if (request.has("version")) {
                    String requested = request.get("version").getAsString();
                    JsonObject release = null;
                    // The first release with an exactly equal version string wins; any later
                    // duplicates are never returned.
                    for (JsonElement other : all) {
                        if (other.getAsJsonObject().get("version").getAsString()
                                .equals(requested)) {
                            release = other.getAsJsonObject();
                            break;
                        }
                    }
                    if (release == null) {
                        throw new IllegalArgumentException(
                                EditorI18n.tr("cadeditor.message.editorchangelog.1ee7f7dcd0"));
                    }
                    // Deep-copied, so the response holds no reference into the cached array.
                    response.add("release", release.deepCopy());
                } else {
                    JsonArray index = new JsonArray();
                    for (JsonElement value : all) {
                        JsonObject note = value.getAsJsonObject();
                        JsonObject compact = new JsonObject();
                        compact.add("version", note.get("version"));
                        compact.add("date", note.get("date"));
                        // The count adds up items across all sections; intro lines are not
                        // counted.
                        int count = 0;
                        for (JsonElement section : note.getAsJsonArray("sections")) {
                            count += section.getAsJsonObject().getAsJsonArray("items").size();
                        }
                        compact.addProperty("count", count);
                        index.add(compact);
                    }
                    response.add("releases", index);
                }
                // A reply whose serialized form exceeds 24,000 chars is replaced entirely by an
                // error.
                if (response.toString().length() > 24_000)
                    throw new IllegalArgumentException(
                            EditorI18n.tr("cadeditor.message.editorchangelog.0e68d7e9c8"));
                response.addProperty("status", "ok");
            } catch (IOException | RuntimeException ex) {
                // Any partial payload is stripped, so an error reply keeps only requestId, status
                // and reason.
                response.remove("release");
                response.remove("releases");
                response.addProperty("status", "error");
                response.addProperty("reason",
                        EditorI18n.tr("cadeditor.ui.changelog.f9923ce918"));
                EditorDiagnostics.failure(
                        "settings.changelog",
                        "request=" + response.get("requestId"), ex);
            }
            driver.patch("editor_changelog", response);
        });
    }

    /**
     * Reads at most 256 KiB plus one byte; getting that extra byte is how an oversized resource is
     * detected.
     */
    private static JsonArray notes() throws IOException {
        if (releases != null) return releases;
        byte[] bytes;
        try (InputStream input = EditorChangelog.class.getResourceAsStream(
                "/assets/cadeditor/CHANGELOG.md")) {
            if (input == null)
                throw new IOException(EditorI18n.tr("cadeditor.message.editorchangelog.077ae60600"));
            bytes = input.readNBytes(256 * 1024 + 1);
        }
        if (bytes.length > 256 * 1024)
            throw new IOException(EditorI18n.tr("cadeditor.message.editorchangelog.3d0c95a0eb"));
        JsonArray parsed = new JsonArray();
        JsonObject release = null;
        JsonObject section = null;
        // Each line is trimmed. Lines before the first version header and blank lines are skipped.
        // "### " starts a section and "- " adds an item. Other text becomes intro before any
        // section; after a section starts, it is that section's first item or extends the last
        // item.
        for (String raw : new String(bytes, StandardCharsets.UTF_8).lines().toList()) {
            String line = raw.trim();
            Matcher match = VERSION.matcher(line);
            if (match.matches()) {
                release = new JsonObject();
                release.addProperty("version", match.group(1));
                release.addProperty("date", match.group(2) == null ? "" : match.group(2));
                release.add("intro", new JsonArray());
                release.add("sections", new JsonArray());
                parsed.add(release);
                section = null;
            } else if (release != null && !line.isEmpty()) {
                if (line.startsWith("### ")) {
                    section = section(release, line.substring(4).trim());
                } else if (line.startsWith("- ")) {
                    // A bullet that comes before any section header goes into a section with a
                    // fixed built-in title.
                    if (section == null) section = section(release,
                            "\u6539\u8fdb\u4e0e\u4fee\u590d");
                    section.getAsJsonArray("items").add(line.substring(2));
                } else if (section == null) {
                    release.getAsJsonArray("intro").add(line);
                } else {
                    var items = section.getAsJsonArray("items");
                    if (items.isEmpty()) {
                        items.add(line);
                    } else {
                        // A continuation line is joined to the previous item with a space: "-
                        // Fixed a" followed by "crash" gives "Fixed a crash".
                        JsonElement last = items.get(items.size() - 1);
                        items.set(items.size() - 1,
                                new JsonPrimitive(
                                        last.getAsString() + " " + line));
                    }
                }
            }
        }
        // A resource with no version header is an error, and nothing is cached.
        if (parsed.isEmpty())
            throw new IOException(EditorI18n.tr("cadeditor.message.editorchangelog.d5b4a260e8"));
        return releases = parsed;
    }

    /**
     * Appends a new section to the release and returns it; repeating a title creates a separate
     * section.
     */
    private static JsonObject section(JsonObject release, String title) {
        JsonObject section = new JsonObject();
        section.addProperty("title", title);
        section.add("items", new JsonArray());
        release.getAsJsonArray("sections").add(section);
        return section;
    }
}
