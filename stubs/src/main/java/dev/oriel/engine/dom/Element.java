// Stand-in for the UI library dev.oriel's class dev.oriel.engine.dom.Element, written for this project.
package dev.oriel.engine.dom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * An element: tag name, attributes (the class list and id are attributes), children, a form value No style resolution or layout.
 */
public class Element extends Node {
    private final String tagName;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private String value = "";

    public Element(String tagName) {
        this.tagName = tagName.toLowerCase(Locale.ROOT);
    }

    public String tagName() {
        return tagName;
    }

    public String id() {
        return attributes.get("id");
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value == null ? "" : value);
    }

    public boolean hasAttribute(String name) {
        return attributes.containsKey(name);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public Map<String, String> attributes() {
        return java.util.Collections.unmodifiableMap(attributes);
    }

    public Set<String> classList() {
        String classes = attributes.get("class");
        if (classes == null || classes.isBlank()) return new LinkedHashSet<>();
        return new LinkedHashSet<>(Arrays.asList(classes.trim().split("\\s+")));
    }

    public boolean hasClass(String name) {
        return classList().contains(name);
    }

    /** Adds the class when {@code on}, removes it otherwise. */
    public void toggleClass(String name, boolean on) {
        Set<String> classes = classList();
        if (on) classes.add(name);
        else classes.remove(name);
        if (classes.isEmpty()) attributes.remove("class");
        else attributes.put("class", String.join(" ", classes));
    }

    /** The value of a form field (input, textarea). */
    public String value() {
        return value;
    }

    public void setValue(String value) {
        this.value = value == null ? "" : value;
    }

    public List<Element> children() {
        List<Element> out = new ArrayList<>();
        for (Node child : children) if (child instanceof Element element) out.add(element);
        return out;
    }

    @Override
    public String textContent() {
        StringBuilder out = new StringBuilder();
        for (Node child : children) out.append(child.textContent());
        return out.toString();
    }

    /** Replaces every child with one text node. */
    public void setTextContent(String text) {
        for (Node child : List.copyOf(children)) removeChild(child);
        if (text != null && !text.isEmpty()) appendChild(new Text(text));
    }

    public Element querySelector(String selector) {
        List<Element> all = querySelectorAll(selector);
        return all.isEmpty() ? null : all.getFirst();
    }

    /** Descendants matching a simple selector: {@code #id}, {@code .class}, {@code tag}, {@code [attr]}, {@code [attr=v]}, combined without spaces. */
    public List<Element> querySelectorAll(String selector) {
        Selector parsed = Selector.parse(selector);
        List<Element> out = new ArrayList<>();
        collect(this, parsed, out);
        return out;
    }

    static void collect(Node from, Selector selector, List<Element> out) {
        for (Node child : from.children) {
            if (child instanceof Element element) {
                if (selector.matches(element)) out.add(element);
                collect(element, selector, out);
            }
        }
    }

    @Override
    public String toString() {
        return "<" + tagName + attributes + ">";
    }
}
