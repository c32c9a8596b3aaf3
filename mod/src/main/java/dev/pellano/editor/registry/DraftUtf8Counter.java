/*
 * Keeps a running UTF-8 byte total over successive strings. The surrogate state carries between
 * calls, so a pair split across two chunks still counts as one 4-byte character.
 */
package dev.pellano.editor.registry;

import dev.pellano.editor.EditorI18n;

/** Counts UTF-8 bytes across chunks while rejecting invalid UTF-16 pairs. */
final class DraftUtf8Counter {
    private int bytes;
    /**
     * True after a high surrogate whose low half has not arrived yet.
     */
    private boolean high;
    int append(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (high) {
                if (!Character.isLowSurrogate(c))
                    throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.draftutf8counter.e401595b1f"));
                bytes += 4; high = false; continue;
            }
            if (Character.isHighSurrogate(c)) { high = true; continue; }
            if (Character.isLowSurrogate(c))
                throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.draftutf8counter.e401595b1f"));
            // Example: "aé€" adds 1 + 2 + 3 = 6 bytes.
            bytes += c < 0x80 ? 1 : c < 0x800 ? 2 : 3;
        }
        return bytes;
    }
}
