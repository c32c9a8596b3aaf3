// Stand-in for the UI library dev.oriel's selector matching (dev.oriel.engine.dom), written for this project.
package dev.oriel.engine.dom;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** One compound selector: optional tag, #id, .classes and [attr] / [attr=value] tests. No combinators. */
final class Selector {
    private String tag;
    private String id;
    private final List<String> classes = new ArrayList<>();
    private final List<String[]> attributes = new ArrayList<>();

    static Selector parse(String text) {
        if (text == null || text.isBlank()) throw new IllegalArgumentException("Empty selector");
        String s = text.trim();
        if (s.contains(" ") && !s.contains("[")) throw new IllegalArgumentException("Unsupported selector: " + text);
        Selector out = new Selector();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '#' || c == '.') {
                int end = i + 1;
                while (end < s.length() && "#.[".indexOf(s.charAt(end)) < 0) end++;
                String name = s.substring(i + 1, end);
                if (c == '#') out.id = name;
                else out.classes.add(name);
                i = end;
            } else if (c == '[') {
                int end = s.indexOf(']', i);
                if (end < 0) throw new IllegalArgumentException("Unclosed [ in selector: " + text);
                String body = s.substring(i + 1, end);
                int eq = body.indexOf('=');
                if (eq < 0) out.attributes.add(new String[] {body.trim(), null});
                else {
                    String value = body.substring(eq + 1).trim();
                    if (value.length() >= 2 && (value.startsWith("\"") || value.startsWith("'")))
                        value = value.substring(1, value.length() - 1);
                    out.attributes.add(new String[] {body.substring(0, eq).trim(), value});
                }
                i = end + 1;
            } else {
                int end = i;
                while (end < s.length() && "#.[".indexOf(s.charAt(end)) < 0) end++;
                out.tag = s.substring(i, end).toLowerCase(Locale.ROOT);
                if (out.tag.equals("*")) out.tag = null;
                i = end;
            }
        }
        return out;
    }

    boolean matches(Element element) {
        if (tag != null && !tag.equals(element.tagName())) return false;
        if (id != null && !id.equals(element.id())) return false;
        for (String c : classes) if (!element.hasClass(c)) return false;
        for (String[] a : attributes) {
            if (!element.hasAttribute(a[0])) return false;
            if (a[1] != null && !a[1].equals(element.getAttribute(a[0]))) return false;
        }
        return true;
    }
}
