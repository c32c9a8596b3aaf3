/*
 * Tracks, for each player, the one live world-object view they have open, so edits can be applied
 * optimistically. open records a baseline tag and a random revision, require checks before each
 * write that the client's slot, token and revision still match, and State.saved moves the baseline
 * forward and keeps a one-step undo. Opening a new view replaces the player's previous one. A
 * separate per-player timestamp allows one write per 500 ms, and both maps are plain HashMaps with
 * no locking.
 */
package dev.pellano.editor.world;

import com.google.gson.JsonObject;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorSessions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Player/target-bound optimistic-apply state for live world object views. */
public final class WorldEditSessions {
    /**
     * Per-view state: slot is a private deep copy of the client's slot JSON, baseline is the last
     * known tag of the target, undo is the tag from before the last save, and revision is the
     * token the client must send back.
     */
    public static final class State {
        public final JsonObject slot;
        /** Position the view was opened from, if any. */
        public final Vec3 openingPosition;
        public CompoundTag baseline;
        public CompoundTag undo;
        public String revision;

        State(JsonObject slot, CompoundTag baseline) {
            this(slot, baseline, null);
        }

        State(JsonObject slot, CompoundTag baseline, Vec3 openingPosition) {
            this.slot = slot.deepCopy();
            this.openingPosition = openingPosition;
            setBaseline(baseline);
        }

        /**
         * Every baseline change issues a fresh revision of 64 hex characters, made from two UUIDs
         * without dashes, so require rejects any client still holding an older revision.
         */
        private void setBaseline(CompoundTag after) {
            baseline = after.copy();
            revision = UUID.randomUUID().toString().replace("-", "")
                    + UUID.randomUUID().toString().replace("-", "");
        }

        /**
         * Returns a copy of the pre-save tag, and fails with undo_unavailable when nothing has
         * been saved yet or the last save was itself an undo.
         */
        public CompoundTag preimage() {
            if (undo == null) {
                EditorSessions.fail("undo_unavailable", EditorI18n.tr("cadeditor.message.worldeditsessions.897f536ea7"));
            }
            return undo.copy();
        }

        /**
         * A normal save keeps before as the undo target, while an undo clears it so preimage fails
         * on a second undo; in both cases after becomes the new baseline with a new revision.
         */
        public void saved(CompoundTag before, CompoundTag after, boolean undoing) {
            undo = undoing ? null : before.copy();
            setBaseline(after);
        }
    }

    private final Map<UUID, State> states = new HashMap<>();
    /**
     * Clock readings, in nanoseconds by default, of each player's last accepted write; kept apart
     * from states so that close leaves the rate limit in place.
     */
    private final Map<UUID, Long> lastWrite = new HashMap<>();
    private final LongSupplier clock;

    public WorldEditSessions() {
        this(System::nanoTime);
    }

    /**
     * Accepts any nanosecond clock, and rateLimit reads it on every call.
     */
    public WorldEditSessions(LongSupplier clock) {
        this.clock = clock;
    }

    public State open(UUID player, JsonObject slot, CompoundTag current) {
        return open(player, slot, current, null);
    }

    public State open(UUID player, JsonObject slot, CompoundTag current, Vec3 openingPosition) {
        State state = new State(slot, current, openingPosition);
        // Replaces any earlier view this player had open, and that view's undo is lost with it.
        states.put(player, state);
        return state;
    }

    /** Requires a still-open, token-bound slot carrying the client's last revision, with a matching target identity. */
    public State require(UUID player, JsonObject slot, String revision, CompoundTag current) {
        // Besides the session checks, WorldMerge.requireIdentity must accept the stored baseline
        // and the current tag as the same object.
        State state = require(player, slot, revision);
        WorldMerge.requireIdentity(state.baseline, current);
        return state;
    }

    /** Requires the still-open, token-bound slot carrying the client's last revision. */
    public State require(UUID player, JsonObject slot, String revision) {
        State state = states.get(player);
        // A missing state, a different target or a different token all mean the view was replaced
        // or closed, and each is reported as session_lost.
        if (state == null || !sameTarget(state.slot, slot) || !Objects.equals(state.slot.get("token"), slot.get("token"))) {
            throw new EditorSessions.Failure("session_lost", EditorI18n.tr("cadeditor.message.worldeditsessions.360ad23d16"));
        }
        // A stale revision becomes target_changed with stale set to client_revision, which
        // annotate then keeps instead of setting session.
        if (!Objects.equals(revision, state.revision)) {
            throw new WorldEditError("target_changed",
                    EditorI18n.tr("cadeditor.message.worldeditsessions.5cfafee808"),
                    "client_revision", null);
        }
        return state;
    }

    /** Re-checks the double chest link when a matching session is open. */
    public void requireDoubleChestPresent(UUID player, JsonObject slot, Level level) {
        State state = states.get(player);
        // Does nothing when no matching view is open.
        if (state != null && sameTarget(state.slot, slot) && Objects.equals(state.slot.get("token"), slot.get("token"))) {
            DoubleChestEdit.requirePresent(level, state.baseline);
        }
    }

    public void rateLimit(UUID player) {
        long now = clock.getAsLong();
        Long last = lastWrite.get(player);
        // Example: with the last write at 0 ns and now at 200,000,000 ns, 300,000,000 ns remain,
        // and adding 999,999 before dividing by 1,000,000 rounds up to a retry of 300 ms. A
        // rejected call does not update lastWrite.
        if (last != null && now - last < 500_000_000L) {
            int retry = (int) ((500_000_000L - (now - last) + 999_999L) / 1_000_000L);
            throw new WorldEditError("rate_limited",
                    EditorI18n.tr("cadeditor.message.worldeditsessions.3e4e8d549b"),
                    null, retry);
        }
        lastWrite.put(player, now);
    }

    /**
     * Closes only when both target and token match, so a late close from an older view cannot drop
     * a newer one; lastWrite is left untouched.
     */
    public void close(UUID player, JsonObject slot) {
        State state = states.get(player);
        if (state != null && sameTarget(state.slot, slot) && Objects.equals(state.slot.get("token"), slot.get("token"))) {
            states.remove(player);
        }
    }

    /**
     * Drops both the open view and the rate-limit timestamp for this player.
     */
    public void remove(UUID player) {
        states.remove(player);
        lastWrite.remove(player);
    }

    public void clear() {
        states.clear();
        lastWrite.clear();
    }

    /** Whether two slots point at the same block or entity; offline and preset player views never match other views. */
    public static boolean sameTarget(JsonObject existing, JsonObject requested) {
        if (!Objects.equals(existing.get("kind"), requested.get("kind"))
                || !Objects.equals(existing.get("dim"), requested.get("dim"))) {
            return false;
        }
        // For entity views, whether the player field reads offline, and whether it reads preset,
        // must be the same on both sides, so a live entity view never matches an offline or preset
        // view with the same uuid; after that the uuids decide.
        String kind = existing.get("kind").getAsString();
        if (kind.equals("entity")) {
            for (String mode : List.of("offline", "preset")) {
                if (mode.equals(existing.has("player") ? existing.get("player").getAsString() : "")
                        != mode.equals(requested.has("player") ? requested.get("player").getAsString() : "")) {
                    return false;
                }
            }
            return Objects.equals(existing.get("uuid"), requested.get("uuid"));
        }
        // Block views match only when x, y and z are all equal, and a kind other than entity or
        // block never matches.
        return kind.equals("block")
                && Objects.equals(existing.get("x"), requested.get("x"))
                && Objects.equals(existing.get("y"), requested.get("y"))
                && Objects.equals(existing.get("z"), requested.get("z"));
    }
}
