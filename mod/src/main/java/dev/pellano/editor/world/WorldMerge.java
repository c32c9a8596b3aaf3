/*
 * Merges three versions of an NBT tree: base as opened, mine as edited, and current as now live.
 * mergeNode walks compounds, JSON objects and keyed lists together, takes whichever side changed,
 * and records a conflict path where both changed differently. merge first checks through
 * requireIdentity that base and current still describe the same object. It then rebases volatile
 * countdowns (bee timers, spawner countdown, effect durations) in base and mine, so that ticking
 * alone does not look like a concurrent edit. applyEdits and projectChanges use the same walker
 * with no conflict list, so mine wins there instead.
 */
package dev.pellano.editor.world;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.pellano.editor.EditorI18n;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** Three-way merge of edited NBT against the live world state. */
public final class WorldMerge {
    /**
     * Unchecked exception carrying the conflict paths. stale is null for value conflicts from
     * merge, and "identity" when requireIdentity finds that the target itself differs.
     */
    public static final class Conflict extends IllegalArgumentException {
        public final List<List<String>> paths;
        public final String stale;
        Conflict(List<List<String>> paths) {
            this(paths, null);
        }
        Conflict(List<List<String>> paths, String stale) {
            // The message key depends on whether stale is set, and the path list is passed as the
            // translation argument.
            super(stale == null ? EditorI18n.tr("cadeditor.message.worldmerge.19e6a4f046", paths) : EditorI18n.tr("cadeditor.message.worldmerge.5aead203e6", paths));
            // Copied so that later changes to the caller's conflict list cannot alter the
            // exception.
            this.paths = List.copyOf(paths);
            this.stale = stale;
        }

        /**
         * Renders each path as an object holding its segments, e.g.
         * [{"path":["Items","[Slot=3]","count"]}].
         */
        public JsonArray json() {
            JsonArray rows = new JsonArray();
            for (List<String> path : paths) {
                JsonObject row = new JsonObject();
                JsonArray parts = new JsonArray();
                path.forEach(parts::add);
                row.add("path", parts);
                rows.add(row);
            }
            return rows;
        }
    }

    /**
     * serializeNulls keeps JSON null members when player JSON is written back, so a merged null is
     * not dropped from the string.
     */
    private static final Gson JSON = new GsonBuilder().serializeNulls().create();
    /**
     * Caps how many paths one merge records. Later conflicts still keep current but are not
     * listed, and a single recorded path is enough to throw.
     */
    private static final int MAX_CONFLICTS = 20;

    private WorldMerge() {
    }

    /**
     * Conflict-reporting merge: throws Conflict when any value was changed differently on both
     * sides.
     */
    public static CompoundTag merge(CompoundTag base, CompoundTag mine, CompoundTag current) {
        return merge(base, mine, current, false);
    }

    /** Merges without reporting conflicts; where both sides changed a value, mine wins. */
    public static CompoundTag applyEdits(CompoundTag base, CompoundTag mine, CompoundTag current) {
        return merge(base, mine, current, true);
    }

    private static CompoundTag merge(CompoundTag base, CompoundTag mine, CompoundTag current, boolean overwrite) {
        // Identity is checked before anything else, so a target that became a different block or
        // entity fails as a stale "identity" conflict rather than field by field.
        requireIdentity(base, current);
        ArrayList<List<String>> conflicts = new ArrayList<>();
        // Each rebase returns new base and mine inputs that the next one builds on. current is
        // passed unchanged to all three, so every rebase compares with the same live state.
        var inputs = BlockVolatile.rebaseBeeTimers(base, mine, current);
        inputs = BlockVolatile.rebaseSpawnerCountdown(inputs.base(), inputs.mine(), current);
        inputs = rebaseEffectCountdowns(inputs.base(), inputs.mine(), current);
        // A null conflict list tells mergeNode to let mine win instead of recording paths.
        CompoundTag result = (CompoundTag) mergeNode(inputs.base(), inputs.mine(), current, List.of(), overwrite ? null : conflicts);
        if (!conflicts.isEmpty()) throw new Conflict(conflicts);
        return result;
    }

    /** Project the changes between two canonical forms onto the requested NBT. */
    public static CompoundTag projectChanges(CompoundTag canonicalBefore, CompoundTag canonicalAfter, CompoundTag requested) {
        // No identity check and no rebasing here. Paths that canonicalAfter left equal to
        // canonicalBefore keep requested's value, and paths it changed take canonicalAfter's value
        // even where requested also differs.
        return (CompoundTag) mergeNode(canonicalBefore, canonicalAfter, requested, List.of(), null);
    }

    public static void requireIdentity(CompoundTag base, CompoundTag current) {
        CompoundTag b = entityOrBlock(base), c = entityOrBlock(current);
        ArrayList<List<String>> conflicts = new ArrayList<>();
        if (!Objects.equals(b.get("id"), c.get("id"))) conflicts.add(List.of("id"));
        // A session counts as an entity if it has the entity wrapper, or if it lacks the block
        // wrapper and EntityVolatile.entity accepts its data. Only entities have their UUID
        // compared.
        boolean entity = base.contains("cad_entity_nbt") || !base.contains("cad_session_nbt") && EntityVolatile.entity(b);
        if (entity && !Objects.equals(b.get("UUID"), c.get("UUID"))) conflicts.add(List.of("UUID"));
        // The block and chest topology are compared on the outer session tags, not on the
        // unwrapped data, and are reported under the public names block and container/double.
        if (!Objects.equals(base.get("cad_session_block"), current.get("cad_session_block")))
            conflicts.add(List.of("block"));
        if (!Objects.equals(base.get("cad_chest_topology"), current.get("cad_chest_topology")))
            conflicts.add(List.of("container", "double"));
        // All mismatches are collected first, so one Conflict lists every identity difference.
        if (!conflicts.isEmpty()) throw new Conflict(conflicts, "identity");
    }

    private static CompoundTag entityOrBlock(CompoundTag tag) {
        // Prefers the entity wrapper, then the block wrapper, and falls back to the tag itself
        // when neither compound is present.
        return tag.getCompound("cad_entity_nbt").orElseGet(() -> tag.getCompound("cad_session_nbt").orElse(tag));
    }

    /**
     * Returns the inputs unchanged for block sessions and for data that is neither a player with
     * cad_player nor an entity. Otherwise it edits copies, so the caller's tags stay untouched.
     */
    private static BlockVolatile.MergeInputs rebaseEffectCountdowns(CompoundTag base, CompoundTag mine, CompoundTag current) {
        var unchanged = new BlockVolatile.MergeInputs(base, mine);
        if (base.contains("cad_session_nbt")) return unchanged;
        CompoundTag b = entityOrBlock(base), c = entityOrBlock(current);
        // Players carry their effects inside the cad_player JSON string, so for them the rebase
        // runs on parsed JSON rather than on NBT.
        boolean player = b.getString("id").orElse("").equals("minecraft:player") && b.contains("cad_player");
        if (!player && !EntityVolatile.entity(b)) return unchanged;
        CompoundTag rb = base.copy(), rm = mine.copy();
        CompoundTag bb = entityOrBlock(rb), mm = entityOrBlock(rm);
        if (player) {
            // If any of the three sides lacks the string, the inputs are left as they were.
            if (!(bb.get("cad_player") instanceof StringTag bs) || !(mm.get("cad_player") instanceof StringTag ms)
                    || !(c.get("cad_player") instanceof StringTag cs)) return unchanged;
            JsonElement bj = JsonParser.parseString(bs.value()), mj = JsonParser.parseString(ms.value());
            JsonElement cj = JsonParser.parseString(cs.value());
            rebaseEffectList(bj, mj, cj);
            // The rebased JSON is written back into the copies, while current's string is only
            // read.
            bb.putString("cad_player", JSON.toJson(bj));
            mm.putString("cad_player", JSON.toJson(mj));
        } else rebaseEffectList(bb, mm, c);
        return new BlockVolatile.MergeInputs(rb, rm);
    }

    /**
     * Accepts NBT compounds or JSON objects alike and edits base and mine in place. It returns
     * without change when either ledger is missing, malformed or has duplicate ids, leaving
     * mergeNode to judge the raw values.
     */
    private static void rebaseEffectList(Object base, Object mine, Object current) {
        Map<String, Object> b = object(base), m = object(mine), c = object(current);
        if (b == null || m == null || c == null) return;
        List<Object> bl = array(b.get("active_effects")), cl = array(c.get("active_effects"));
        if (bl == null || cl == null || !uniqueEffectIds(bl) || !uniqueEffectIds(cl)) return;
        Map<String, Object> live = index(cl, "id");
        if (!m.containsKey("active_effects")) {
            // Effect timers are protected only while their effect ledger is identical.
            if (bl.size() != cl.size()) return;
            for (Object old : bl) if (!countdownOnly(old, live.get(key(old, "id")))) return;
            // Mine dropped active_effects entirely. Adopting the live list as base makes current
            // equal to base, so mergeNode applies the removal instead of reporting a conflict
            // caused only by ticking timers.
            put(base, "active_effects", copy(c.get("active_effects")));
            return;
        }
        List<Object> ml = array(m.get("active_effects"));
        if (ml == null || !uniqueEffectIds(ml)) return;
        Map<String, Object> edits = index(ml, "id");
        // Only effects whose live copy is a pure countdown are rebased. Effects added, removed or
        // otherwise changed live keep their base, so the merge still sees them as changed.
        for (Object old : bl) {
            String id = key(old, "id");
            Object now = live.get(id);
            if (countdownOnly(old, now)) rebaseEffect(old, edits.get(id), now);
        }
    }

    /**
     * Every entry must be an object with a string id, in NBT or JSON, and no id may repeat;
     * otherwise indexing by id would lose entries.
     */
    private static boolean uniqueEffectIds(List<Object> effects) {
        HashSet<String> seen = new HashSet<>();
        for (Object effect : effects) {
            Map<String, Object> fields = object(effect);
            if (fields == null) return false;
            Object id = fields.get("id");
            if (!(id instanceof StringTag) && (!(id instanceof JsonPrimitive j) || !j.isString()) || !seen.add(key(effect, "id")))
                return false;
        }
        return true;
    }

    // True when the effect differs only by a shorter, still positive duration, also inside hidden_effect.
    private static boolean countdownOnly(Object base, Object current) {
        // Both sides need identical key sets, and a missing live effect gives false. Example: base
        // duration 200 with current 180 passes, while current 220 or 0 fails.
        Map<String, Object> b = object(base), c = object(current);
        if (b == null || c == null || !b.keySet().equals(c.keySet())) return false;
        for (String key : b.keySet()) {
            Object old = b.get(key), now = c.get(key);
            if (Objects.equals(old, now)) continue;
            if (key.equals("duration")) {
                Integer bt = effectTicks(old), ct = effectTicks(now);
                if (bt == null || ct == null || bt <= 0 || ct <= 0 || ct > bt) return false;
            } else if (!key.equals("hidden_effect") || !countdownOnly(old, now)) return false;
        }
        return true;
    }

    private static Integer effectTicks(Object value) {
        // NBT durations must be an IntTag. JSON numbers count only when they are exact ints, so
        // 200 and 200.0 give 200, while 200.5 or a value beyond int range gives null.
        if (value instanceof IntTag n) return n.intValue();
        if (value instanceof JsonPrimitive j && j.isNumber()) {
            try {
                return j.getAsBigDecimal().intValueExact();
            } catch (ArithmeticException | NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Moves base's duration to the live value, and does the same for mine only when mine still
     * held base's duration. An untouched timer therefore follows the live one, while a user-set
     * duration differs from the new base and wins. Example: base 200, live 180, mine 200 makes all
     * three 180, but mine 600 stays 600. A null mine just rebases base.
     */
    private static void rebaseEffect(Object base, Object mine, Object current) {
        Map<String, Object> b = object(base), m = object(mine), c = object(current);
        if (b == null || c == null) return;
        if (b.containsKey("duration")) {
            Object old = b.get("duration"), now = c.get("duration");
            if (m != null && Objects.equals(m.get("duration"), old)) put(mine, "duration", copy(now));
            put(base, "duration", copy(now));
        }
        if (b.containsKey("hidden_effect"))
            rebaseEffect(b.get("hidden_effect"), m == null ? null : m.get("hidden_effect"), c.get("hidden_effect"));
    }

    /**
     * Returns the merged value for one position, or null meaning the key or entry is absent. The
     * three shortcuts cover mine unchanged, the same change on both sides, and live unchanged.
     * Only when all three differ does it recurse into containers or fall through to a conflict.
     */
    private static Object mergeNode(Object base, Object mine, Object current, List<String> path, List<List<String>> conflicts) {
        if (Objects.equals(mine, base)) return copy(current);
        if (Objects.equals(mine, current)) return copy(current);
        if (Objects.equals(current, base)) return copy(mine);
        // A serialised Player JSON field needs object/list recursion, not string replacement.
        if (!path.isEmpty() && path.getLast().equals("cad_player") && base instanceof StringTag b
                && mine instanceof StringTag m && current instanceof StringTag c) {
            // The nested merge restarts its path at "player", so conflicts inside the JSON read as
            // player/..., and the merged tree is written back as one string.
            Object value = mergeNode(JsonParser.parseString(b.value()), JsonParser.parseString(m.value()),
                    JsonParser.parseString(c.value()), List.of("player"), conflicts);
            return StringTag.valueOf(JSON.toJson(value));
        }
        Map<String, Object> bm = object(base), mm = object(mine), cm = object(current);
        // Objects merge key by key when mine and current are objects and base is an object or
        // absent. A base of another kind falls through to the conflict case.
        if (mm != null && cm != null && (bm != null || base == null)) {
            if (bm == null) bm = Map.of();
            // A sorted key set gives a fixed output order. A child merged to null is left out,
            // which is how a deletion by one side is carried.
            TreeSet<String> keys = new TreeSet<>();
            keys.addAll(bm.keySet());
            keys.addAll(mm.keySet());
            keys.addAll(cm.keySet());
            Object result = mine instanceof CompoundTag ? new CompoundTag() : new JsonObject();
            for (String key : keys) {
                Object child = mergeNode(bm.get(key), mm.get(key), cm.get(key), child(path, key), conflicts);
                if (child != null) put(result, key, child);
            }
            return result;
        }
        List<Object> bl = array(base), ml = array(mine), cl = array(current);
        if (ml != null && cl != null && (bl != null || base == null)) {
            if (bl == null) bl = List.of();
            // Lists merge entry by entry only when one field identifies every entry uniquely.
            // Otherwise the list is one value and conflicts as a whole.
            String key = stableKey(path, bl, ml, cl);
            if (key != null) {
                Map<String, Object> b = index(bl, key), m = index(ml, key), c = index(cl, key);
                // Entries keep current's order, then mine's new ids follow. Ids found only in base
                // were removed by both sides, so they merge to null and are dropped.
                LinkedHashSet<String> order = new LinkedHashSet<>();
                order.addAll(c.keySet());
                order.addAll(m.keySet());
                order.addAll(b.keySet());
                Object result = mine instanceof ListTag ? new ListTag() : new JsonArray();
                for (String id : order) {
                    Object value = mergeNode(b.get(id), m.get(id), c.get(id),
                            child(path, "[" + key + "=" + id + "]"), conflicts);
                    if (value != null) add(result, value);
                }
                return result;
            }
        }
        // Overwrite mode: mine wins, and a null from mine removes the key.
        if (conflicts == null) return copy(mine);
        // The path is recorded up to the cap and current is kept, so the walk goes on to find
        // further conflicts.
        if (conflicts.size() < MAX_CONFLICTS) conflicts.add(publicPath(path));
        return copy(current);
    }

    private static List<String> child(List<String> parent, String key) {
        ArrayList<String> out = new ArrayList<>(parent);
        out.add(key);
        return out;
    }

    /**
     * Hides session wrapper keys and renames internal ones, e.g.
     * ["cad_session_nbt","Items","[Slot=3]"] becomes ["Items","[Slot=3]"] and cad_session_state
     * becomes block_state.
     */
    private static List<String> publicPath(List<String> path) {
        ArrayList<String> out = new ArrayList<>();
        for (String p : path) {
            if (p.equals("cad_session_nbt") || p.equals("cad_entity_nbt")) continue;
            out.add(p.equals("cad_session_state") ? "block_state" : p.equals("cad_session_block") ? "block" : p);
        }
        return List.copyOf(out);
    }

    private static Object copy(Object v) {
        // Deep copies so the result shares no nodes with the inputs. Anything that is neither a
        // tag nor JSON, including null, becomes null.
        return v instanceof Tag t ? t.copy() : v instanceof JsonElement j ? j.deepCopy() : null;
    }

    /**
     * Builds a fresh map of the container's own child nodes, not copies, in source order. It
     * returns null for non-objects, and callers use that as their type test.
     */
    private static Map<String, Object> object(Object v) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        if (v instanceof CompoundTag t) {
            for (String k : t.keySet()) out.put(k, t.get(k));
            return out;
        }
        if (v instanceof JsonObject j) {
            for (var e : j.entrySet()) out.put(e.getKey(), e.getValue());
            return out;
        }
        return null;
    }

    /**
     * Like object, but for NBT lists and JSON arrays; it returns null for anything else.
     */
    private static List<Object> array(Object v) {
        ArrayList<Object> out = new ArrayList<>();
        if (v instanceof ListTag l) {
            l.forEach(out::add);
            return out;
        }
        if (v instanceof JsonArray a) {
            a.forEach(out::add);
            return out;
        }
        return null;
    }

    private static void put(Object parent, String key, Object value) {
        // The parent's kind decides the cast, so the value must be of the same kind as the parent,
        // NBT or JSON.
        if (parent instanceof CompoundTag t) t.put(key, (Tag) value);
        else ((JsonObject) parent).add(key, (JsonElement) value);
    }

    private static void add(Object parent, Object value) {
        if (parent instanceof ListTag t) t.add((Tag) value);
        else ((JsonArray) parent).add((JsonElement) value);
    }

    @SafeVarargs
    private static String stableKey(List<String> path, List<Object>... lists) {
        // Tries the candidate fields in priority order and returns the first under which every
        // item of each list has a key and no key repeats within a list. An empty list, such as an
        // absent base, passes trivially. Example: Items entries with distinct Slot bytes select
        // "Slot".
        boolean any = false;
        for (List<Object> list : lists) if (!list.isEmpty()) any = true;
        if (!any) return null; // no key can be chosen when every list is empty
        for (String key : List.of("Slot", "slot", "UUID", "uuid", "id", "Id", "entity_data.UUID", "@value")) {
            // @value keys entries by the string items themselves, and is tried only for lists
            // named Tags.
            if (key.equals("@value") && (path.isEmpty() || !path.getLast().equals("Tags"))) continue;
            boolean valid = true;
            for (List<Object> list : lists) {
                HashSet<String> seen = new HashSet<>();
                for (Object item : list) {
                    String id = key(item, key);
                    if (id == null || !seen.add(id)) {
                        valid = false;
                        break;
                    }
                }
                if (!valid) break;
            }
            if (valid) return key;
        }
        return null;
    }

    private static Map<String, Object> index(List<Object> list, String key) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        // Uniqueness is checked by the caller; a repeated key would keep only the last item.
        for (Object item : list) out.put(key(item, key), item);
        return out;
    }

    private static String key(Object value, String key) {
        // Returns a string form of the field at a dot-separated path, e.g. entity_data then UUID.
        // Integer tags print as longs, floating tags as doubles and int arrays as "[1, 2, 3, 4]",
        // so NBT 3 and JSON 3 both give "3". Any other value gives null.
        if (key.equals("@value"))
            return value instanceof StringTag s ? s.value() : value instanceof JsonPrimitive j && j.isString()
                    ? j.getAsString() : null;
        Object found = value;
        for (String part : key.split("[.]")) {
            Map<String, Object> obj = object(found);
            if (obj == null) return null;
            found = obj.get(part);
        }
        if (found instanceof NumericTag n)
            return n instanceof FloatTag || n instanceof DoubleTag ? Double.toString(n.doubleValue()) : Long.toString(n.longValue());
        if (found instanceof StringTag s) return s.value();
        if (found instanceof IntArrayTag a) return Arrays.toString(a.getAsIntArray());
        if (found instanceof JsonPrimitive j) return j.isString() ? j.getAsString() : j.isNumber() ? j.getAsNumber().toString() : null;
        return null;
    }
}
