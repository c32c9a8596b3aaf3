// Stand-in for the UI library dev.oriel's selection store (dev.oriel.engine.input), written for this project.
package dev.oriel.engine.input;

import dev.oriel.engine.dom.Element;
import java.util.Map;
import java.util.WeakHashMap;

/** Keeps each field's selection; a field never selected has its caret at the end of its value. */
final class Selections {
    private static final Map<Element, int[]> SELECTIONS = new WeakHashMap<>();

    private Selections() {
    }

    static int start(Element field) {
        int[] s = current(field);
        return s[0];
    }

    static int end(Element field) {
        int[] s = current(field);
        return s[1];
    }

    static void set(Element field, int start, int end) {
        SELECTIONS.put(field, new int[] {start, end, field.value().length(), field.value().hashCode()});
    }

    private static int[] current(Element field) {
        int[] s = SELECTIONS.get(field);
        String value = field.value();
        // A value changed since the selection was set puts the caret at its end.
        if (s == null || s[2] != value.length() || s[3] != value.hashCode()) return new int[] {value.length(), value.length()};
        return s;
    }
}
