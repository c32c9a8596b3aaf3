// Stand-in for the UI library dev.oriel's page script access (Document.scripts()), written for this project.
package dev.oriel.engine.dom;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A page's scripts, run by the JavaScript engine Rhino in one scope per document: the page's inline scripts when it
 * loads, then what the code evaluates. In the scope, {@code document.documentElement} is the document's root element
 * ({@code getAttribute}, {@code setAttribute}). Every evaluation is recorded.
 */
public final class Scripts {
    /** One evaluation: its tag, the script and the JSON it answered (null when it failed). */
    public record Evaluation(String tag, String script, String result) {
    }

    private static final Logger LOG = LoggerFactory.getLogger("dev.oriel");
    private static volatile Consumer<Evaluation> listener = evaluation -> {
    };

    private final Element root;
    private final List<Evaluation> evaluations = new ArrayList<>();
    private ScriptableObject scope;

    Scripts(Element root) {
        this.root = root;
    }

    /** Called with every evaluation of any page (stand-in: for the host to print). */
    public static void setListener(Consumer<Evaluation> listener) {
        Scripts.listener = listener;
    }

    /** Runs one of the page's inline scripts as the page loads; one that throws is logged, as a page's console shows it. */
    synchronized void run(String script, String page) {
        try (Context cx = enter()) {
            cx.evaluateString(scope(cx), script, page, 1, null);
        } catch (RhinoException failure) {
            LOG.warn("Script error in {}: {}", page, failure.details());
        }
    }

    /** Evaluates a script; the result is JSON text, or null when the script fails. */
    public synchronized String evaluateToJson(String script, String tag) {
        String result;
        try (Context cx = enter()) {
            Scriptable page = scope(cx);
            Object json = NativeJSON.stringify(cx, page, cx.evaluateString(page, script, tag, 1, null), null, null);
            // JSON has no undefined: a script without a value answers null.
            result = json instanceof CharSequence text ? text.toString() : "null";
        } catch (RhinoException failure) {
            result = null;
        }
        Evaluation evaluation = new Evaluation(tag, script, result);
        evaluations.add(evaluation);
        listener.accept(evaluation);
        return result;
    }

    public synchronized List<Evaluation> evaluations() {
        return List.copyOf(evaluations);
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setLanguageVersion(Context.VERSION_ES6);
        cx.setInterpretedMode(true);
        return cx;
    }

    /** The document's scope: the standard objects and {@code document.documentElement}. */
    private Scriptable scope(Context cx) {
        if (scope != null) return scope;
        scope = cx.initSafeStandardObjects();
        Scriptable element = cx.newObject(scope);
        element.put("getAttribute", element, new LambdaFunction(scope, "getAttribute", 1,
                (c, s, self, args) -> root.getAttribute(Context.toString(arg(args, 0)))));
        element.put("setAttribute", element, new LambdaFunction(scope, "setAttribute", 2, (c, s, self, args) -> {
            root.setAttribute(Context.toString(arg(args, 0)), Context.toString(arg(args, 1)));
            return Undefined.instance;
        }));
        Scriptable document = cx.newObject(scope);
        document.put("documentElement", document, element);
        scope.put("document", scope, document);
        return scope;
    }

    private static Object arg(Object[] args, int index) {
        return index < args.length ? args[index] : Undefined.instance;
    }
}
