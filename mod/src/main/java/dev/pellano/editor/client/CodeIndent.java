/*
 * Computes, without touching any editor, one replace edit that indents or outdents the whole lines
 * a selection touches, plus the selection that should follow.
 */
package dev.pellano.editor.client;

/** Pure line-based code indentation. */
final class CodeIndent {
    record Edit(int from, int to, String text, int selectionStart, int selectionEnd) {}

    private CodeIndent() {}

    /**
     * Example: with value "a\nb", start 0, end 3 and indenting, the result replaces 0..3 with "
     * a\n  b" and selects 2..7, because firstDelta is 2 and totalDelta is 4.
     */
    static Edit plan(String value, int start, int end, boolean outdent) {
        start = Math.clamp(start, 0, value.length());
        end = Math.clamp(end, start, value.length());
        // A collapsed caret being indented inserts two spaces at the caret instead of indenting
        // the line.
        if (!outdent && start == end) {
            return new Edit(start, end, "  ", start + 2, start + 2);
        }
        int from = value.lastIndexOf('\n', Math.max(-1, start - 1)) + 1;
        // A selection that ends right after a newline does not pull in the following line.
        int last = end > start && value.charAt(end - 1) == '\n' ? end - 1 : end;
        int to = value.indexOf('\n', last);
        if (to < 0) to = value.length();

        String[] lines = value.substring(from, to).split("\n", -1);
        StringBuilder text = new StringBuilder();
        int firstDelta = 0;
        int totalDelta = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int delta;
            if (outdent) {
                // Outdent removes one leading tab, two spaces or one space from each line, checked
                // in that order.
                int remove = line.startsWith("\t") ? 1 : line.startsWith("  ") ? 2 : line.startsWith(" ") ? 1 : 0;
                delta = -remove;
                line = line.substring(remove);
            } else {
                delta = 2;
                line = "  " + line;
            }
            if (i == 0) firstDelta = delta;
            totalDelta += delta;
            if (i > 0) text.append('\n');
            text.append(line);
        }
        // Only an outdent where no line has leading whitespace can total zero; it yields null.
        if (totalDelta == 0) return null;
        // The selection start shifts with the first line's change but never moves before the line
        // start.
        int nextStart = Math.max(from, start + firstDelta);
        int nextEnd = Math.max(nextStart, end + totalDelta);
        return new Edit(from, to, text.toString(), nextStart, nextEnd);
    }
}
