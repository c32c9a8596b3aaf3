/*
 * Remembers, for each key, the sequence and operation fingerprint of the last committed write, and
 * classifies every new write against it.
 */
package dev.pellano.editor.registry;

import dev.pellano.editor.EditorI18n;

import java.util.HashMap;
import java.util.Map;

/** Per-key monotonic command sequence of one connected writer, shared by small and chunked writes. */
final class DraftWriteOrder {
    private record Stamp(long sequence, String operation) {}

    private final Map<String, Stamp> latest = new HashMap<>();

    /**
     * Returns false for a new key or a higher sequence, true for an exact replay, and throws
     * otherwise. With latest 5 "clear": 6 gives false, 5 "clear" gives true, and 5 "put:x" or 4
     * throws.
     */
    boolean duplicate(String key, long sequence, String operation) {
        Stamp previous = latest.get(key);
        if (previous == null || sequence > previous.sequence) {
            return false;
        }
        if (sequence == previous.sequence && previous.operation.equals(operation)) {
            return true;
        }
        throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.draftwriteorder.84f6d95100"));
    }

    void commit(String key, long sequence, String operation) {
        latest.put(key, new Stamp(sequence, operation));
    }

    /**
     * Passes only when the key's last commit carries this exact sequence, which ties chunks to
     * their begin.
     */
    void require(String key, long sequence) {
        Stamp previous = latest.get(key);
        if (previous == null || previous.sequence != sequence) {
            throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.draftwriteorder.14c3b87caa"));
        }
    }
}
