/*
 * Keeps block-entity fields that the game changes by itself from reverting or showing up as
 * differences when editor NBT is saved. fields maps a block-entity id to its self-updating keys.
 * stable strips those keys, plus beehive bee timers, so tags can be compared. merge builds the NBT
 * to write from the user's request, with untouched volatile keys replaced by their live values.
 * The two rebase methods adjust a snapshot and request pair so that a spawner delay, or bee
 * timers, that only advanced in the world become the new baseline. Tags may be wrapped session
 * payloads, and blockData reaches the NBT inside them.
 */
package dev.pellano.editor.world;

import java.util.List;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.Tag;

/**
 * Rules for block-entity NBT that the game changes on its own while the editor is open.
 * Preserve the submitted edit and merge it on top of the currently observed value.
 */
public final class BlockVolatile {
    private BlockVolatile() {}

    /**
     * base is the snapshot the editor opened, and mine is the submitted payload. The rebase
     * methods return the same instances when they do not apply and edited copies when they do.
     */
    record MergeInputs(CompoundTag base, CompoundTag mine) {}

    /** Preserve spawner ticking only when it was the sole change since the snapshot. */
    static MergeInputs rebaseSpawnerCountdown(CompoundTag base, CompoundTag mine, CompoundTag current) {
        MergeInputs unchanged = new MergeInputs(base, mine);
        CompoundTag b = blockData(base), m = blockData(mine), c = blockData(current);
        // Applies only when snapshot, request and live data are all spawners with the same id tag.
        if (!"minecraft:mob_spawner".equals(b.getString("id").orElse("")) || !Objects.equals(b.get("id"), m.get("id")) || !Objects.equals(b.get("id"), c.get("id"))) return unchanged;
        Tag old = b.get("Delay"), live = c.get("Delay");
        // Delay must be a short or int tag of the same type in both. The snapshot value must be
        // positive and the live value must lie between 0 and it; for example, snapshot 200 with
        // live 150 passes, while live 250 or -1 leaves the inputs alone.
        if (!(old instanceof NumericTag bt) || !(live instanceof NumericTag ct) || old.getId() != live.getId() || !(old instanceof ShortTag || old instanceof IntTag) || bt.intValue() <= 0 || ct.intValue() < 0 || ct.intValue() > bt.intValue()) return unchanged;
        CompoundTag bs = b.copy(), cs = c.copy(); bs.remove("Delay"); cs.remove("Delay");
        // Apart from Delay, the snapshot and live data must be identical; any other world change
        // returns the inputs untouched.
        if (!bs.equals(cs)) return unchanged;
        CompoundTag rb = base.copy(), rm = mine.copy();
        // The rebased snapshot takes the live Delay, so the countdown no longer shows as a
        // difference from the world.
        blockData(rb).put("Delay", live.copy());
        Tag requested = m.get("Delay");
        // The request follows the live value only if it still holds the old or the live delay. For
        // example, with snapshot 200, live 150 and request 200 it becomes 150, while a request of
        // 80 is kept.
        if (Objects.equals(requested, old) || Objects.equals(requested, live)) blockData(rm).put("Delay", live.copy());
        return new MergeInputs(rb, rm);
    }

    /** Preserve live bee residency only when it is the sole change since the snapshot. */
    static MergeInputs rebaseBeeTimers(CompoundTag base, CompoundTag mine, CompoundTag current) {
        MergeInputs unchanged = new MergeInputs(base, mine);
        CompoundTag b = blockData(base), m = blockData(mine), c = blockData(current);
        if (!"minecraft:beehive".equals(b.getString("id").orElse("")) || !Objects.equals(b.get("id"), m.get("id")) || !Objects.equals(b.get("id"), c.get("id"))) return unchanged;
        ListTag bees = b.getList("bees").orElse(null), edits = m.getList("bees").orElse(null), live = c.getList("bees").orElse(null);
        // All three tags need a bees list, and the lists must have equal length.
        if (bees == null || edits == null || live == null || bees.size() != edits.size() || bees.size() != live.size()) return unchanged;
        for (int i = 0; i < bees.size(); i++) {
            if (!(bees.get(i) instanceof CompoundTag bb) || !(edits.get(i) instanceof CompoundTag) || !(live.get(i) instanceof CompoundTag cc)) return unchanged;
            // Timers must be int tags, and the live timer may not be below the snapshot's, since
            // it only counts up while a bee stays.
            if (!(bb.get("ticks_in_hive") instanceof IntTag bt) || !(cc.get("ticks_in_hive") instanceof IntTag ct) || ct.intValue() < bt.intValue()) return unchanged;
            CompoundTag bs = bb.copy(), cs = cc.copy(); bs.remove("ticks_in_hive"); cs.remove("ticks_in_hive");
            // Each bee must match its live counterpart in everything except the timer.
            if (!bs.equals(cs)) return unchanged;
        }
        CompoundTag rebasedBase = base.copy(), rebasedMine = mine.copy();
        // These copies hold the same lists checked above, so the lookups succeed and the casts
        // below hold.
        ListTag baseBees = blockData(rebasedBase).getList("bees").orElseThrow();
        ListTag mineBees = blockData(rebasedMine).getList("bees").orElseThrow();
        for (int i = 0; i < bees.size(); i++) {
            CompoundTag bb = (CompoundTag)baseBees.get(i), mm = (CompoundTag)mineBees.get(i), cc = (CompoundTag)live.get(i);
            Tag oldTick = bb.get("ticks_in_hive"), myTick = mm.get("ticks_in_hive"), liveTick = cc.get("ticks_in_hive");
            // Untouched timers follow the live value; a user-edited timer is kept as submitted.
            if (Objects.equals(myTick, oldTick) || Objects.equals(myTick, liveTick)) {
                bb.put("ticks_in_hive", liveTick.copy());
                mm.put("ticks_in_hive", liveTick.copy());
            }
        }
        return new MergeInputs(rebasedBase, rebasedMine);
    }

    /**
     * Returns the inner compound itself rather than a copy, so writes through it change the tag
     * passed in; the rebase methods only write through copies.
     */
    private static CompoundTag blockData(CompoundTag session) {
        return session.getCompound("cad_session_nbt").orElse(session);
    }

    /** Fields the game updates on its own for the given block entity type. */
    public static List<String> fields(CompoundTag nbt) {
        // A missing or unlisted id gives an empty list, so merge and stable leave such tags
        // unchanged apart from beehive handling.
        return switch (nbt.getString("id").orElse("")) {
            case "minecraft:furnace", "minecraft:smoker", "minecraft:blast_furnace" -> List.of("cooking_time_spent", "cooking_total_time", "lit_time_remaining", "lit_total_time");
            case "minecraft:brewing_stand" -> List.of("BrewTime", "Fuel");
            case "minecraft:hopper" -> List.of("TransferCooldown");
            case "minecraft:campfire" -> List.of("CookingTimes");
            case "minecraft:mob_spawner" -> List.of("Delay");
            case "minecraft:beacon" -> List.of("Levels");
            case "minecraft:jukebox" -> List.of("ticks_since_song_started");
            default -> List.of();
        };
    }

    /** A copy with volatile fields, including nested bee timers, removed. */
    public static CompoundTag stable(CompoundTag nbt) {
        CompoundTag result = nbt.copy();
        // Recurses into a wrapped payload, so the inner NBT is stripped by its own id and the
        // outer tag by the wrapper's.
        if (result.contains("cad_session_nbt")) result.put("cad_session_nbt", stable(result.getCompound("cad_session_nbt").orElseThrow()));
        fields(result).forEach(result::remove);
        // The bee compounds belong to the copy, so removing their timers leaves the input
        // untouched.
        if ("minecraft:beehive".equals(result.getString("id").orElse("")))
            result.getList("bees").ifPresent(bees -> bees.forEach(bee -> { if (bee instanceof CompoundTag c) c.remove("ticks_in_hive"); }));
        return result;
    }

    /** Apply only user changes from the opened snapshot and retain current world-owned volatiles. */
    public static CompoundTag merge(CompoundTag requested, CompoundTag opened, CompoundTag current) {
        // Volatile keys are chosen by the live tag's id.
        CompoundTag result = requested.copy();
        for (String key : fields(current)) {
            // Only keys the user left as opened are replaced; a key the user changed keeps the
            // requested value.
            if (Objects.equals(requested.get(key), opened.get(key))) {
                // For the song timer, a requested record item that differs from the live one
                // removes the timer instead of copying it. Otherwise the live value is copied, or
                // the key is removed when the live tag lacks it.
                if (key.equals("ticks_since_song_started") && !Objects.equals(requested.get("RecordItem"), current.get("RecordItem"))) result.remove(key);
                else if (current.contains(key)) result.put(key, current.get(key).copy());
                else result.remove(key);
            }
        }
        if ("minecraft:beehive".equals(current.getString("id").orElse(""))) {
            // A missing list counts as empty, so bees are merged only when all three lists have
            // the same length.
            ListTag r = result.getList("bees").orElse(new ListTag()), o = opened.getList("bees").orElse(new ListTag()), c = current.getList("bees").orElse(new ListTag());
            if (r.size() == o.size() && o.size() == c.size()) for (int i = 0; i < r.size(); i++) {
                // Bees are paired by index and only when entity_data is equal in all three. An
                // unedited timer then takes the live value, written into the result's own list.
                if (r.get(i) instanceof CompoundTag rr && o.get(i) instanceof CompoundTag oo && c.get(i) instanceof CompoundTag cc
                    && Objects.equals(rr.get("entity_data"), oo.get("entity_data")) && Objects.equals(oo.get("entity_data"), cc.get("entity_data"))) {
                    if (Objects.equals(rr.get("ticks_in_hive"), oo.get("ticks_in_hive")) && cc.contains("ticks_in_hive")) rr.put("ticks_in_hive", cc.get("ticks_in_hive").copy());
                }
            }
        }
        return result;
    }
}
