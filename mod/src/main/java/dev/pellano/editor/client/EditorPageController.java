/*
 * Drives the editor page's document: attach runs Shell setup, installs code edits and listens for
 * four custom events that indent code, place tab indicators, open or close sections and animate
 * numbers. saveState pulls the page's script state out as JSON, and restoreState pushes it back.
 * State may arrive before a document does: restoreState keeps it in restored and attach replays it
 * after its listeners are in place. Each event handler runs through guarded, so a malformed
 * attribute logs a warning instead of escaping the listener. The data-motion attribute on the root
 * element decides whether changes animate or apply at once.
 */
package dev.pellano.editor.client;

import com.google.gson.JsonParser;

import dev.oriel.engine.dom.Document;
import dev.oriel.engine.dom.Element;
import dev.oriel.engine.host.PageControllers;
import dev.oriel.engine.input.TextSelection;
import dev.oriel.kit.Dom;
import dev.oriel.kit.Motion;
import dev.oriel.kit.Shell;
import dev.pellano.editor.EditorI18n;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EditorPageController implements PageControllers.Controller {
    private static final Logger LOG = LoggerFactory.getLogger("EditorPageController");

    private Document document;
    private String restored;

    public static void register() {
        PageControllers.register("cadeditor:ui/index.html", EditorPageController::new);
    }

    public void attach(Document doc) {
        // Attaching the same document again does nothing; a second, different document is refused,
        // so listeners are never added twice.
        if (document == doc) return;
        if (document != null) throw new IllegalStateException("A controller belongs to one document");
        document = doc;
        Shell.setup(doc);
        doc.documentElement().setAttribute("data-editor-controller", "ready");
        doc.documentElement().setAttribute("data-editor-code-indent", "ready");
        CodeEdits.install(doc);
        doc.addEventListener("ed:code-indent", event -> guarded(() -> {
            if (!(event.target() instanceof Element field) || !field.hasAttribute("data-code-indent")) return;
            boolean outdent = "out".equals(field.getAttribute("data-code-indent"));
            // Removing the marker consumes the request, so a later event on the same field without
            // a fresh marker is ignored.
            field.removeAttribute("data-code-indent");
            CodeIndent.Edit edit = CodeIndent.plan(field.value(), TextSelection.start(field), TextSelection.end(field),
                    outdent);
            // A null plan means there is nothing to change; otherwise the text is replaced and the
            // selection is set again around the edited range.
            if (edit == null) return;
            TextSelection.replace(field, edit.from(), edit.to(), edit.text());
            TextSelection.select(field, edit.selectionStart(), edit.selectionEnd());
        }));
        doc.addEventListener("ed:tabs", event -> guarded(() -> {
            // Each bar names a selector for its selected tab; bars without a parent element or
            // whose selector matches nothing are skipped.
            for (var bar : doc.querySelectorAll("[data-ed-indicator]")) {
                var selected = doc.querySelector(bar.getAttribute("data-ed-indicator"));
                if (selected != null && bar.parentElement() != null) Motion.indicator(bar, selected);
            }
        }));
        doc.addEventListener("ed:toggle", event -> guarded(() -> {
            if (!(event.target() instanceof Element body) || !body.hasAttribute("data-ed-open")) return;
            if (!animations()) {
                // Without animation the final state is applied at once: "true" gives height auto,
                // opacity 1, visible overflow and m-open on the parent; any other value closes the
                // section.
                boolean open = Boolean.parseBoolean(body.getAttribute("data-ed-open"));
                if (body.parentElement() != null) body.parentElement().toggleClass("m-open", open);
                new Dom.Style(body).set("height", open ? "auto" : "0px")
                    .set("opacity", open ? "1" : "0").set("overflow", open ? "visible" : "hidden").apply();
                return;
            }
            Motion.toggle(body, Boolean.parseBoolean(body.getAttribute("data-ed-open")));
        }));
        doc.addEventListener("ed:count", event -> guarded(() -> {
            if (!(event.target() instanceof Element number)) return;
            // Non-numeric values throw NumberFormatException, which guarded logs; NaN or infinite
            // values parse but are dropped by the finite check.
            double from = Double.parseDouble(number.getAttribute("data-ed-from"));
            double to = Double.parseDouble(number.getAttribute("data-ed-to"));
            if (!Double.isFinite(from) || !Double.isFinite(to)) return;
            int ms = number.hasAttribute("data-ed-ms")
                ? Integer.parseInt(number.getAttribute("data-ed-ms")) : 250;
            String suffix = number.hasAttribute("data-ed-suffix")
                ? number.getAttribute("data-ed-suffix") : "";
            // The duration defaults to 250 ms and is clamped to 1–3000, so a data-ed-ms of 5000
            // runs for 3000 ms. Without animation the target is rounded, so 12.6 with suffix "%"
            // shows "13%".
            if (animations()) Motion.count(number, from, to, Math.clamp(ms, 1, 3_000), suffix);
            else number.setTextContent(Math.round(to) + suffix);
        }));
        if (restored != null) restoreDraft(restored);
        LOG.info("Editor controller attached; Shell.setup once, dynamic events ready");
    }

    /**
     * Only runtime exceptions are caught and logged; errors still propagate.
     */
    private void guarded(Runnable work) {
        try {
            work.run();
        } catch (RuntimeException e) {
            LOG.warn("Ignored invalid Editor motion event", e);
        }
    }

    private boolean animations() {
        // Animations are on unless the attribute is exactly "reduced"; a missing attribute counts
        // as on.
        return !"reduced".equals(document.documentElement().getAttribute("data-motion"));
    }

    public Object saveState() {
        // No document, a load error or no script engine means no state is saved.
        if (document == null || document.error() != null || document.scripts() == null) return null;
        // The script returns null while the stores are missing, a bridge request is pending or
        // NestedItem is set. Otherwise it flushes pending code and copies UI entries, except page,
        // keys containing Timer and DOM-node-like values, into a version 2 record.
        String js = "(function(){if(typeof Store==='undefined'||typeof UI==='undefined'||!Store.doc()||(typeof EditorBridge!=='undefined'&&EditorBridge.pending)||typeof NestedItem!=='undefined'&&NestedItem)return null;"
            + "if(typeof flushPendingCode==='function')flushPendingCode();"
            + "var u={};for(var k in UI){var v=UI[k];if(k!=='page'&&k.indexOf('Timer')<0&&!(v&&typeof v==='object'&&(typeof v.setAttribute==='function'||v.nodeType)))u[k]=v;}"
            + "return {version:2,docs:Store.docs.map(nbtExportDocState),index:Store.index(),ui:u,open:typeof UIOpen==='undefined'?{}:UIOpen};})()";
        String json = document.scripts().evaluateToJson(js, "editor-save-state");
        // Results over 64 × 1024 × 1024 = 67,108,864 characters, or a literal null from the
        // script, are discarded.
        return json == null || json.length() > 64 * 1024 * 1024 || json.equals("null") ? null : json;
    }

    public void restoreState(Object saved) {
        // Applies the same size limit as saveState. Malformed JSON, or JSON that is not an object,
        // throws from the Gson calls and is not caught here.
        if (!(saved instanceof String json) || json.length() > 64 * 1024 * 1024) return;
        var value = JsonParser.parseString(json).getAsJsonObject();
        // Versions 1 and 2 are accepted, although saveState only writes 2.
        if (!value.has("version") || (value.get("version").getAsInt() != 1 && value.get("version").getAsInt() != 2)) return;
        // Kept so that attach can replay the state if the document arrives later.
        restored = json;
        if (document != null) restoreDraft(json);
    }

    /** Applies saved page state only when the page still shows the same target. */
    private void restoreDraft(String json) {
        document.documentElement().setAttribute("data-editor-restore-stage",
            EditorI18n.tr("cadeditor.message.editorpagecontroller.79b2d9f746"));
        // The saved document at the saved index must have the same src as the current one,
        // compared by JSON.stringify. Store.docs is then emptied with splice and refilled in
        // place, own keys of ui and open are copied, motion and font preferences are reapplied,
        // and the saved index is selected with UI.loading set and reset in finally. A single
        // rebuild follows.
        String js = "(function(s){if(typeof Store==='undefined'||typeof UI==='undefined'||!Store.doc()||!s.docs||!s.docs[s.index])return false;"
            + "var old=s.docs[s.index],current=Store.doc();"
            + "if(JSON.stringify(old.src)!==JSON.stringify(current.src))return false;"
            + "var docs=s.docs.map(nbtImportDocState);Store.docs.splice(0,Store.docs.length);for(var i=0;i<docs.length;i++)Store.docs.push(docs[i]);"
            + "for(var k in s.ui)if(Object.prototype.hasOwnProperty.call(s.ui,k))UI[k]=s.ui[k];"
            + "if(typeof UIOpen!=='undefined')for(var c in s.open)if(Object.prototype.hasOwnProperty.call(s.open,c))UIOpen[c]=s.open[c];"
            + "if(typeof applyUiMotion==='function')applyUiMotion(Prefs.get('uiAnimations',true)!==false);"
            + "if(typeof applyUiFont==='function')applyUiFont(Prefs.get('uiFont','mc'));"
            + "document.documentElement.setAttribute('data-editor-restore-stage',I18n.t('cadeditor.ui.common.painting'));UI.loading=true;try{Store.select(s.index);}finally{UI.loading=false;}"
            + "rebuild();document.documentElement.setAttribute('data-editor-restored','true');"
            + "document.documentElement.setAttribute('data-editor-restore-stage',I18n.t('cadeditor.ui.common.done'));"
            + "return true;})(" + json + ");";
        String result = document.scripts().evaluateToJson(js, "editor-restore-state");
        // "true" means the state was restored, and null means the script failed. Any other result,
        // such as false, means a changed or missing target, and the stage is then marked done.
        if ("true".equals(result)) {
            LOG.info("Editor controller restored page state (same target only, one rebuild)");
        } else if (result == null) {
            // The stage attribute shows how far the script got before it failed.
            LOG.warn(EditorI18n.tr("cadeditor.message.editorpagecontroller.40bd06f156"),
                document.documentElement().getAttribute("data-editor-restore-stage"));
        } else {
            document.documentElement().setAttribute("data-editor-restore-stage", EditorI18n.tr("cadeditor.ui.common.done"));
            LOG.info("Editor controller skipped saved page state: target unavailable or changed");
        }
    }
}
