// Stand-in for the UI library dev.oriel's class dev.oriel.engine.input.TextSelection, written for this project.
package dev.oriel.engine.input;

import dev.oriel.engine.dom.Element;

/** The selection inside a text field's value. */
public final class TextSelection {
    private TextSelection() {
    }

    public static int start(Element field) {
        return Selections.start(field);
    }

    public static int end(Element field) {
        return Selections.end(field);
    }

    /** Replaces [from, to) of the field's value with text; the caret goes after the inserted text. */
    public static void replace(Element field, int from, int to, String text) {
        String value = field.value();
        if (from < 0 || to < from || to > value.length()) throw new IndexOutOfBoundsException(from + ".." + to);
        field.setValue(value.substring(0, from) + text + value.substring(to));
        select(field, from + text.length(), from + text.length());
    }

    public static void select(Element field, int start, int end) {
        int length = field.value().length();
        int a = Math.clamp(start, 0, length);
        Selections.set(field, a, Math.clamp(end, a, length));
    }
}
