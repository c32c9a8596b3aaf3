/*
 * Follows one edit of a single inventory slot from request to confirmation by comparing slot
 * fingerprints. The fingerprint at open becomes the baseline. begin records the expected
 * fingerprint and the sync revision, and observe then compares fresh Context snapshots against
 * them until the edit is SAVED, CHANGED or UNKNOWN. A changed connection, world, player or menu,
 * or a slot change outside a request, blocks the session so that later begin calls fail.
 */
package dev.pellano.editor.client;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorSessions;

public final class HotbarCommandSession {
    /**
     * Connection, world, player and menu are compared by reference, so only the same live objects
     * count as the same context.
     */
    public record Context(Object connection, Object world, Object player, Object menu, int syncRevision, String fingerprint) {}
    public enum Outcome { WAITING, SAVED, CHANGED, UNKNOWN }

    private final Context opened;
    private final int index;
    private String baseline;
    private String expected;
    private String requestId;
    private int sentRevision;
    private long deadline;
    private boolean blocked;
    private boolean confirmed;

    public HotbarCommandSession(int index, Context opened) {
        HotbarCommandCodec.requireSlot(index);
        this.index = index;
        this.opened = opened;
        this.baseline = opened.fingerprint();
    }

    public int index() { return index; }
    public boolean pending() { return expected != null; }
    public String requestId() { return requestId; }
    public boolean confirmed() { return confirmed; }

    public void begin(Context current, String id, String nextFingerprint, long now) {
        if (blocked) EditorSessions.fail("session_stale", EditorI18n.tr("cadeditor.message.hotbarcommandsession.90ee286b2a"));
        if (pending()) EditorSessions.fail("request_pending", EditorI18n.tr("cadeditor.message.hotbarcommandsession.5b35683db0"));
        // A mismatch here blocks the session permanently, so any later begin fails as stale.
        if (!sameContext(current) || !baseline.equals(current.fingerprint())) {
            blocked = true;
            EditorSessions.fail("item_changed", EditorI18n.tr("cadeditor.message.hotbarcommandsession.dd7db924d2"));
        }
        if (baseline.equals(nextFingerprint)) EditorSessions.fail("no_changes", EditorI18n.tr("cadeditor.message.hotbarcommandsession.16469d6ec0"));
        if (id == null || id.isBlank()) EditorSessions.fail("invalid_request", EditorI18n.tr("cadeditor.message.hotbarcommandsession.24ee5e8844"));
        this.requestId = id;
        confirmed = false;
        expected = nextFingerprint;
        sentRevision = current.syncRevision();
        // The deadline lies 10,000,000,000 units after now, so every call must pass now from the
        // same clock.
        deadline = now + 10000000000L;
    }

    public Outcome observe(Context current, String activeRequestId, long now) {
        if (!pending()) {
            if (!sameContext(current) || !baseline.equals(current.fingerprint())) blocked = true;
            return Outcome.WAITING;
        }
        if (!requestId.equals(activeRequestId)) return stop(Outcome.UNKNOWN);
        if (!sameContext(current)) return stop(Outcome.UNKNOWN);
        if (now >= deadline) return stop(Outcome.UNKNOWN);
        // Success needs a newer sync revision as well as the expected fingerprint, so a snapshot
        // taken before the server answered cannot confirm the edit. The expected state then
        // becomes the baseline for the next begin.
        if (current.syncRevision() != sentRevision && expected.equals(current.fingerprint())) {
            baseline = expected;
            expected = null;
            confirmed = true;
            return Outcome.SAVED;
        }
        // A fingerprint that is neither the old one nor the expected one means the slot changed
        // some other way.
        if (!baseline.equals(current.fingerprint()) && !expected.equals(current.fingerprint())) return stop(Outcome.CHANGED);
        return Outcome.WAITING;
    }

    /**
     * Clearing expected ends the pending request, while blocked stops any further begin.
     */
    public void invalidate() {
        blocked = true;
        expected = null;
    }

    private Outcome stop(Outcome result) {
        invalidate();
        return result;
    }

    private boolean sameContext(Context current) {
        return current != null
            && current.connection() == opened.connection()
            && current.world() == opened.world()
            && current.player() == opened.player()
            && current.menu() == opened.menu();
    }
}
