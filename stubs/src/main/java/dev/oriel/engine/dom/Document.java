// Stand-in for the UI library dev.oriel's class dev.oriel.engine.dom.Document, written for this project.
package dev.oriel.engine.dom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A loaded page: a small DOM built from the page's HTML (elements, attributes, text; script and style bodies are
 * kept as text), DOM event listeners, and the page's {@link Scripts}, which run its inline scripts when it is
 * parsed. No layout or rendering.
 */
public final class Document {
    /** Listens to one DOM event type. */
    @FunctionalInterface
    public interface EventListener {
        void handleEvent(Event event);
    }

    private static final Set<String> VOID = Set.of("area", "base", "br", "col", "embed", "hr", "img", "input",
            "link", "meta", "source", "track", "wbr");

    private final String url;
    private final Element root;
    private final Map<String, List<EventListener>> listeners = new LinkedHashMap<>();
    private final Scripts scripts;
    private String error;

    public Document(String url) {
        this.url = url;
        this.root = new Element("html");
        this.scripts = new Scripts(root);
    }

    /** Builds the DOM of an HTML text. Unclosed elements close at their parent's end. */
    public static Document parse(String url, String html) {
        Document doc = new Document(url);
        Node current = null;
        int i = 0;
        int n = html.length();
        while (i < n) {
            int lt = html.indexOf('<', i);
            if (lt < 0) lt = n;
            if (lt > i && current != null) {
                String text = html.substring(i, lt);
                if (!text.isBlank()) current.appendChild(new Text(text));
            }
            if (lt >= n) break;
            if (html.startsWith("<!--", lt)) {
                int end = html.indexOf("-->", lt + 4);
                i = end < 0 ? n : end + 3;
            } else if (html.startsWith("<!", lt) || html.startsWith("<?", lt)) {
                int end = html.indexOf('>', lt);
                i = end < 0 ? n : end + 1;
            } else if (html.startsWith("</", lt)) {
                int end = html.indexOf('>', lt);
                String name = html.substring(lt + 2, end < 0 ? n : end).trim().toLowerCase(Locale.ROOT);
                for (Node up = current; up != null; up = up.parent) {
                    if (up instanceof Element e && e.tagName().equals(name)) {
                        current = up.parent;
                        break;
                    }
                }
                i = end < 0 ? n : end + 1;
            } else {
                int end = tagEnd(html, lt);
                String body = html.substring(lt + 1, end);
                boolean selfClosing = body.endsWith("/");
                if (selfClosing) body = body.substring(0, body.length() - 1);
                Element element = element(body);
                i = end + 1;
                if (element == null) continue;
                if (element.tagName().equals("html")) {
                    element.attributes().forEach(doc.root::setAttribute);
                    current = doc.root;
                    continue;
                }
                if (current == null) current = doc.root;
                current.appendChild(element);
                if (element.tagName().equals("script") || element.tagName().equals("style")) {
                    int close = html.toLowerCase(Locale.ROOT).indexOf("</" + element.tagName(), i);
                    if (close < 0) close = n;
                    if (close > i) element.appendChild(new Text(html.substring(i, close)));
                    int closeEnd = html.indexOf('>', close);
                    i = closeEnd < 0 ? n : closeEnd + 1;
                } else if (!selfClosing && !VOID.contains(element.tagName())) {
                    current = element;
                }
            }
        }
        for (Element field : doc.querySelectorAll("input")) {
            if (field.hasAttribute("value")) field.setValue(field.getAttribute("value"));
        }
        for (Element field : doc.querySelectorAll("textarea")) field.setValue(field.textContent());
        for (Element script : doc.querySelectorAll("script")) {
            if (!script.hasAttribute("src")) doc.scripts.run(script.textContent(), url);
        }
        return doc;
    }

    private static int tagEnd(String html, int from) {
        char quote = 0;
        for (int i = from + 1; i < html.length(); i++) {
            char c = html.charAt(i);
            if (quote != 0) {
                if (c == quote) quote = 0;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return i;
            }
        }
        return html.length() - 1;
    }

    private static Element element(String body) {
        int i = 0;
        int n = body.length();
        while (i < n && !Character.isWhitespace(body.charAt(i))) i++;
        String name = body.substring(0, i).trim();
        if (name.isEmpty()) return null;
        Element element = new Element(name);
        while (i < n) {
            while (i < n && Character.isWhitespace(body.charAt(i))) i++;
            int start = i;
            while (i < n && body.charAt(i) != '=' && !Character.isWhitespace(body.charAt(i))) i++;
            String attr = body.substring(start, i).toLowerCase(Locale.ROOT);
            if (attr.isEmpty()) {
                i++;
                continue;
            }
            while (i < n && Character.isWhitespace(body.charAt(i))) i++;
            String value = "";
            if (i < n && body.charAt(i) == '=') {
                i++;
                while (i < n && Character.isWhitespace(body.charAt(i))) i++;
                if (i < n && (body.charAt(i) == '"' || body.charAt(i) == '\'')) {
                    char q = body.charAt(i);
                    int close = body.indexOf(q, i + 1);
                    if (close < 0) close = n;
                    value = body.substring(i + 1, close);
                    i = close + 1;
                } else {
                    int vs = i;
                    while (i < n && !Character.isWhitespace(body.charAt(i))) i++;
                    value = body.substring(vs, i);
                }
            }
            element.setAttribute(attr, value);
        }
        return element;
    }

    public String url() {
        return url;
    }

    public Element documentElement() {
        return root;
    }

    public Element getElementById(String id) {
        return querySelector("#" + id);
    }

    public Element querySelector(String selector) {
        List<Element> all = querySelectorAll(selector);
        return all.isEmpty() ? null : all.getFirst();
    }

    /** Matches the root element and its descendants. */
    public List<Element> querySelectorAll(String selector) {
        Selector parsed = Selector.parse(selector);
        List<Element> out = new ArrayList<>();
        if (parsed.matches(root)) out.add(root);
        Element.collect(root, parsed, out);
        return out;
    }

    public void addEventListener(String type, EventListener listener) {
        listeners.computeIfAbsent(type, k -> new ArrayList<>()).add(listener);
    }

    /** Runs this type's listeners with an event at the target (what the page does when it fires an event). */
    public void dispatchEvent(String type, Node target) {
        Event event = new Event(type, target);
        for (EventListener listener : List.copyOf(listeners.getOrDefault(type, List.of()))) listener.handleEvent(event);
    }

    /** The error that stopped the page, or null. */
    public String error() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public Scripts scripts() {
        return scripts;
    }
}
