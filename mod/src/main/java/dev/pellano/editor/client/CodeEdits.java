/*
 * Installs a document listener that applies a JSON replace-and-select edit stored on the event's
 * target element, and marks the root element as ready. The data-code-edit attribute is removed
 * before it is parsed, so each spec is applied at most once. Targets without the attribute are
 * ignored. Malformed JSON or missing fields are logged and dropped without changing the text.
 */
package dev.pellano.editor.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.oriel.engine.dom.Document;
import dev.oriel.engine.dom.Element;
import dev.oriel.engine.dom.Node;
import dev.oriel.engine.input.TextSelection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for {@code ed:code-edit} events: applies the replace edit and selection described
 * by the target element's {@code data-code-edit} attribute.
 */
final class CodeEdits {
    private static final Logger LOG = LoggerFactory.getLogger("CodeEdits");
    private CodeEdits() {}

    static void install(Document doc) {
        doc.documentElement().setAttribute("data-editor-code-edit", "ready");
        doc.addEventListener("ed:code-edit", e -> {
            try {
                Node target = e.target();
                if (!(target instanceof Element el) || !el.hasAttribute("data-code-edit")) {
                    return;
                }
                String spec = el.getAttribute("data-code-edit");
                // The attribute is removed before validation, so a rejected spec is discarded as
                // well.
                el.removeAttribute("data-code-edit");
                // Specs longer than 64 Mi chars are dropped without parsing.
                if (spec == null || spec.length() > 64 * 1024 * 1024) {
                    return;
                }
                JsonObject edit = JsonParser.parseString(spec).getAsJsonObject();
                int length = el.value().length();
                // An optional staleness guard. If the spec's length differs from the element's
                // current value length, for example 10 against 12, nothing is applied.
                if (edit.has("length") && edit.get("length").getAsInt() != length) {
                    return;
                }
                // from is clamped to [0, length] and to is clamped to [from, length]. Example:
                // with length 5, from 7 and to 2, both become 5, so the text is inserted at the
                // end.
                int from = Math.clamp(edit.get("from").getAsInt(), 0, length);
                int to = Math.clamp(edit.get("to").getAsInt(), from, length);
                String text = edit.get("text").getAsString();
                TextSelection.replace(el, from, to, text);
                // The selection is applied only when both ends are given. Each end is clamped to
                // the new length on its own, so start may still exceed end.
                if (edit.has("selStart") && edit.has("selEnd")) {
                    int newLength = el.value().length();
                    TextSelection.select(el, Math.clamp(edit.get("selStart").getAsInt(), 0, newLength),
                            Math.clamp(edit.get("selEnd").getAsInt(), 0, newLength));
                }
            } catch (RuntimeException invalid) {
                LOG.warn("Ignored invalid code edit request", invalid);
            }
        });
    }
}
