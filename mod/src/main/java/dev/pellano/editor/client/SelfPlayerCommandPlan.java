/*
 * Turns a one-key edit of the local player's state into a single command plus checks, and builds
 * the snapshot the editor edits. create picks a builder by the patch key (game mode, experience,
 * position or one attribute); each builder first calls require for its command path, validates and
 * bounds the new value against the baseline and the live client state, then returns a plan. A
 * plan's before predicate matches player NBT against the baseline values and its after predicate
 * matches the values the command should produce. addSnapshot and positionTag produce the same JSON
 * shapes from the live player and from NBT, so baseline and tag values compare directly.
 */
package dev.pellano.editor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.StackCodec;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.level.GameType;

/**
 * Each plan pairs command text with NBT predicates for the states before and after it runs;
 * project copies values read from a tag into the editor's JSON.
 */
record SelfPlayerCommandPlan(String command, Predicate<CompoundTag> before, Predicate<CompoundTag> after, BiConsumer<JsonObject, CompoundTag> project) {
    static SelfPlayerCommandPlan create(Minecraft mc, JsonObject baseline, JsonObject patch) {
        // Exactly one top-level key is accepted, so each plan issues exactly one command.
        if (patch.size() != 1) throw bad(EditorI18n.tr("cadeditor.message.selfplayercommandplan.e3841041c5"));
        var key = patch.keySet().iterator().next();
        return switch (key) {
            case "playerGameType" -> mode(mc, baseline, patch);
            case "experience" -> experience(mc, baseline, StackCodec.object(patch, key));
            case "commandPosition" -> position(mc, baseline, StackCodec.object(patch, key));
            case "attributes" -> attribute(mc, baseline, patch.getAsJsonArray(key));
            default -> throw bad(EditorI18n.tr("cadeditor.message.selfplayercommandplan.776391fff4"));
        };
    }

    private static SelfPlayerCommandPlan mode(Minecraft mc, JsonObject baseline, JsonObject patch) {
        require(mc, "gamemode");
        // The requested name must equal a GameType name; the baseline mode is resolved the same
        // way but fails without a translated message.
        var next = java.util.Arrays.stream(GameType.values()).filter(m -> m.getName().equals(StackCodec.string(patch, "playerGameType"))).findFirst().orElseThrow(() -> bad(EditorI18n.tr("cadeditor.message.selfplayercommandplan.7f96d48cc0")));
        var old = java.util.Arrays.stream(GameType.values()).filter(m -> m.getName().equals(baseline.get("playerGameType").getAsString())).findFirst().orElseThrow();
        // The JSON holds the mode name while the NBT check compares the numeric id under
        // playerGameType.
        return new SelfPlayerCommandPlan("gamemode " + next.getName() + " @s", t -> integer(t, "playerGameType") == old.getId(), t -> integer(t, "playerGameType") == next.getId(), (v, t) -> v.addProperty("playerGameType", next.getName()));
    }
    private static SelfPlayerCommandPlan experience(Minecraft mc, JsonObject baseline, JsonObject patch) {
        require(mc, "experience", "set");
        // The experience object must carry exactly one of XpLevel or XpP; anything else falls
        // through to the XpP check below.
        if (patch.size() != 1) throw bad(EditorI18n.tr("cadeditor.message.selfplayercommandplan.450ccc2502"));
        var old = baseline.getAsJsonObject("experience");
        int level = old.get("XpLevel").getAsInt();
        if (patch.has("XpLevel")) {
            int next = integer(patch, "XpLevel", 0, Integer.MAX_VALUE);
            return new SelfPlayerCommandPlan("experience set @s " + next + " levels", t -> integer(t, "XpLevel") == level, t -> integer(t, "XpLevel") == next, SelfPlayerCommandPlan::projectXp);
        }
        if (!patch.has("XpP")) throw bad(EditorI18n.tr("cadeditor.message.selfplayercommandplan.91a0027acf"));
        // Points are counted against the current level's requirement, so the client's level must
        // still equal the baseline level or needed would belong to another level.
        if (mc.player.experienceLevel != level) throw bad(EditorI18n.tr("cadeditor.message.selfplayercommandplan.e4d6985101"));
        int needed = mc.player.getXpNeededForNextLevel();
        if (needed <= 0) throw bad(EditorI18n.tr("cadeditor.message.selfplayercommandplan.c251b6f6cc"));
        // The upper bound is the largest double below 1, because full progress would mean the next
        // level.
        double requested = number(patch, "XpP", 0, Math.nextDown(1.0d));
        // Example: requested 0.5 with needed 7 rounds 3.5 to 4 points, so expected is 4/7, about
        // 0.571.
        int points = quantizePoints(requested, needed);
        float expected = (float) points / needed;
        float before = old.get("XpP").getAsFloat();
        // Both checks also require the level to stay at the baseline level and compare XpP as
        // exact floats.
        return new SelfPlayerCommandPlan("experience set @s " + points + " points", t -> integer(t, "XpLevel") == level && sameFloat(floating(t, "XpP"), before), t -> integer(t, "XpLevel") == level && sameFloat(floating(t, "XpP"), expected), SelfPlayerCommandPlan::projectXp);
    }
    private static void projectXp(JsonObject values, CompoundTag tag) {
        // The whole experience object is replaced, including XpTotal read from the tag.
        var xp = new JsonObject(); xp.addProperty("XpLevel", integer(tag, "XpLevel")); xp.addProperty("XpP", floating(tag, "XpP")); xp.addProperty("XpTotal", integer(tag, "XpTotal")); values.add("experience", xp);
    }
    private static SelfPlayerCommandPlan position(Minecraft mc, JsonObject baseline, JsonObject patch) {
        // Only coordinate and rotation keys are allowed, and at least one must be present.
        require(mc, "teleport"); keys(patch, Set.of("x", "y", "z", "yaw", "pitch")); if (patch.isEmpty()) throw bad(EditorI18n.tr("cadeditor.message.selfplayercommandplan.5f7d1858b4"));
        // Keys missing from the patch keep their baseline values; the deep copy leaves old
        // untouched for the before check.
        var old = baseline.getAsJsonObject("commandPosition"); var next = old.deepCopy(); patch.entrySet().forEach(e -> next.add(e.getKey(), e.getValue()));
        // x and z are limited to ±29,999,999, and y to the level's min and max.
        double x = number(next, "x", -29_999_999d, 29_999_999d), y = number(next, "y", mc.level.getMinY(), mc.level.getMaxY()), z = number(next, "z", -29_999_999d, 29_999_999d);
        // The rounded-down block must also be within build height and x and z inside the world
        // border.
        var block = BlockPos.containing(x, y, z); if (mc.level.isOutsideBuildHeight(block) || !mc.level.getWorldBorder().isWithinBounds(x, z)) throw bad(EditorI18n.tr("cadeditor.message.selfplayercommandplan.b3cef4cf5a"));
        // Yaw is accepted in [-360, 360] and stored wrapped, so 270 is expected as -90, while the
        // command receives the unwrapped value.
        float yaw = (float) number(next, "yaw", -360, 360), pitch = (float) number(next, "pitch", -90, 90); next.addProperty("yaw", wrap(yaw)); next.addProperty("pitch", pitch);
        // decimal prints plain text without exponent or trailing zeros: 1.0E7 becomes "10000000".
        String command = "teleport @s " + decimal(x) + " " + decimal(y) + " " + decimal(z) + " " + decimal(yaw) + " " + decimal(pitch);
        return new SelfPlayerCommandPlan(command, t -> matchesPosition(t, old), t -> matchesPosition(t, next), (v, t) -> v.add("commandPosition", positionTag(t)));
    }
    private static SelfPlayerCommandPlan attribute(Minecraft mc, JsonObject baseline, JsonArray patch) {
        // Exactly one attribute row may be edited per plan.
        require(mc, "attribute"); if (patch == null || patch.size() != 1) throw bad(EditorI18n.tr("cadeditor.message.selfplayercommandplan.620abe0d59"));
        var row = patch.get(0).getAsJsonObject(); keys(row, Set.of("id", "base")); var id = Identifier.parse(StackCodec.string(row, "id"));
        var holder = BuiltInRegistries.ATTRIBUTE.get(id).orElseThrow(() -> bad(EditorI18n.tr("cadeditor.message.selfplayercommandplan.30dc61ca45")));
        // Same filter as addSnapshot, so an accepted attribute has a row in the baseline.
        if (!holder.value().isClientSyncable() || !mc.player.getAttributes().hasAttribute(holder)) throw bad(EditorI18n.tr("cadeditor.message.selfplayercommandplan.3a161270b8"));
        // Bounds come from RangedAttribute; other attributes accept any finite double.
        double min = holder.value() instanceof RangedAttribute ranged ? ranged.getMinValue() : -Double.MAX_VALUE, max = holder.value() instanceof RangedAttribute ranged ? ranged.getMaxValue() : Double.MAX_VALUE, next = number(row, "base", min, max);
        String name = id.toString(); JsonObject old = attributeRow(baseline.getAsJsonArray("attributes"), name); double before = old.get("base").getAsDouble();
        // Base values compare exactly; project updates only the base of the matching row already
        // in values.
        return new SelfPlayerCommandPlan("attribute @s " + name + " base set " + decimal(next), t -> attributeBase(t, name) == before, t -> attributeBase(t, name) == next, (v, t) -> attributeRow(v.getAsJsonArray("attributes"), name).addProperty("base", attributeBase(t, name)));
    }
    static void addSnapshot(Minecraft mc, JsonObject values, JsonObject schema) {
        var position = new JsonObject(); position.addProperty("x", mc.player.getX()); position.addProperty("y", mc.player.getY()); position.addProperty("z", mc.player.getZ());
        position.addProperty("yaw", wrap(mc.player.getYRot())); position.addProperty("pitch", mc.player.getXRot()); values.add("commandPosition", position);
        // commandMinY and commandMaxY are the same limits position() applies to y.
        schema.addProperty("commandDimension", mc.level.dimension().identifier().toString()); schema.addProperty("commandMinY", mc.level.getMinY()); schema.addProperty("commandMaxY", mc.level.getMaxY());
        // These mirror the live values experience() uses to convert progress into points.
        schema.addProperty("xpPointsNeeded", mc.player.getXpNeededForNextLevel()); schema.addProperty("xpPointsLevel", mc.player.experienceLevel);
        var attrs = new JsonArray(); var defs = new JsonArray();
        for (var holder : BuiltInRegistries.ATTRIBUTE.listElements().toList()) {
            if (!holder.value().isClientSyncable() || !mc.player.getAttributes().hasAttribute(holder)) continue;
            var row = new JsonObject(); row.addProperty("id", holder.key().identifier().toString()); row.addProperty("base", mc.player.getAttributeBaseValue(holder)); attrs.add(row);
            // The definition copies the id, swaps in the default base and adds min and max for
            // ranged attributes.
            var def = row.deepCopy(); def.addProperty("base", holder.value().getDefaultValue()); if (holder.value() instanceof RangedAttribute ranged) { def.addProperty("min", ranged.getMinValue()); def.addProperty("max", ranged.getMaxValue()); }
            defs.add(def);
        }
        values.add("attributes", attrs); schema.add("attributes", defs);
    }
    static JsonObject positionTag(CompoundTag tag) {
        // Pos must hold three doubles and Rotation yaw then pitch; a missing list throws
        // NoSuchElementException.
        var pos = tag.getList("Pos").orElseThrow(); var rot = tag.getList("Rotation").orElseThrow();
        if (pos.size() != 3 || rot.size() != 2) throw bad(EditorI18n.tr("cadeditor.message.selfplayercommandplan.0a189e63dc"));
        var out = new JsonObject(); out.addProperty("x", pos.getDouble(0).orElseThrow()); out.addProperty("y", pos.getDouble(1).orElseThrow()); out.addProperty("z", pos.getDouble(2).orElseThrow());
        out.addProperty("yaw", wrap(rot.getFloat(0).orElseThrow())); out.addProperty("pitch", rot.getFloat(1).orElseThrow()); return out;
    }
    private static boolean matchesPosition(CompoundTag tag, JsonObject expected) {
        var actual = positionTag(tag);
        for (String axis : List.of("x", "y", "z")) {
            double a = actual.get(axis).getAsDouble(), b = expected.get(axis).getAsDouble();
            // Axes may differ by at most 0.01; NaN or infinite values never match.
            if (!Double.isFinite(a) || !Double.isFinite(b) || Math.abs(a - b) > 0.01d) return false;
        }
        // The yaw difference is wrapped, so expected -180 and actual 180 differ by 360, which
        // wraps to 0 and matches.
        return Math.abs(wrap(actual.get("yaw").getAsFloat() - expected.get("yaw").getAsFloat())) <= 0.001F && Math.abs(actual.get("pitch").getAsFloat() - expected.get("pitch").getAsFloat()) <= 0.001F;
    }
    private static double attributeBase(CompoundTag tag, String id) {
        Double found = null;
        // Non-compound entries are skipped; a second row with the same id throws rather than
        // picking one.
        for (Tag raw : tag.getList("attributes").orElseThrow()) if (raw instanceof CompoundTag row && row.getString("id").orElse("").equals(id)) { if (found != null) throw bad(EditorI18n.tr("cadeditor.message.selfplayercommandplan.19f3c70aee")); found = row.getDouble("base").orElseThrow(); }
        // A missing or non-finite base throws.
        if (found == null || !Double.isFinite(found)) throw bad(EditorI18n.tr("cadeditor.message.selfplayercommandplan.165498ca94")); return found;
    }
    /**
     * Returns the first row with the id and throws when none exists.
     */
    private static JsonObject attributeRow(JsonArray rows, String id) { for (JsonElement row : rows) if (row.getAsJsonObject().get("id").getAsString().equals(id)) return row.getAsJsonObject(); throw bad(EditorI18n.tr("cadeditor.message.selfplayercommandplan.53a0202f72")); }
    /**
     * A missing or differently typed key throws NoSuchElementException.
     */
    private static int integer(CompoundTag t, String key) { return t.getInt(key).orElseThrow(); }
    private static float floating(CompoundTag t, String key) { return t.getFloat(key).orElseThrow(); }
    // Exact comparison without tolerance; non-finite values never match.
    private static boolean sameFloat(float a, float b) { return Float.isFinite(a) && Float.isFinite(b) && a == b; }
    /**
     * Clamping keeps rounding below a full level: 0.99 with needed 7 rounds 6.93 to 7, clamped to
     * 6.
     */
    private static int quantizePoints(double progress, int needed) { if (needed <= 0 || !Double.isFinite(progress) || progress < 0 || progress >= 1) throw bad(EditorI18n.tr("cadeditor.message.selfplayercommandplan.02159ac211")); return Math.min(needed - 1, (int) Math.round(progress * needed)); }
    /**
     * Java's % keeps the dividend's sign, giving (-360, 360), then one shift lands in [-180, 180):
     * 190 becomes -170, -200 becomes 160.
     */
    private static float wrap(float a) { float x = a % 360.0F; return x >= 180 ? x - 360 : x < -180 ? x + 360 : x; }
    private static String decimal(double v) { return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString(); }
    /**
     * The range is checked first, then the value must be integral: 3.0 passes, 3.5 is rejected.
     */
    private static int integer(JsonObject v, String key, int min, int max) { double n = number(v, key, min, max); if (n != Math.rint(n)) throw bad(EditorI18n.tr("cadeditor.message.selfplayercommandplan.3125ee61b6")); return (int) n; }
    /**
     * Only JSON numbers pass, so numeric strings are rejected; both bounds are inclusive.
     */
    private static double number(JsonObject v, String key, double min, double max) { var raw = v.get(key); if (raw == null || !raw.isJsonPrimitive() || !raw.getAsJsonPrimitive().isNumber()) throw bad(EditorI18n.tr("cadeditor.message.selfplayercommandplan.cd97a6eb00", key)); double n = raw.getAsDouble(); if (!Double.isFinite(n) || n < min || n > max) throw bad(EditorI18n.tr("cadeditor.message.selfplayercommandplan.8d3c32bf23", key)); return n; }
    /**
     * Rejects unknown keys but does not require the allowed ones to be present.
     */
    private static void keys(JsonObject row, Set<String> allowed) { for (String key : row.keySet()) if (!allowed.contains(key)) throw bad(EditorI18n.tr("cadeditor.message.selfplayercommandplan.ba3cbdcd18", key)); }
    /**
     * Fails when SelfPlayerCommands.command returns false for the given command path.
     */
    private static void require(Minecraft mc, String... path) { if (!SelfPlayerCommands.command(mc, path)) throw bad(EditorI18n.tr("cadeditor.message.selfplayercommandplan.9e93311f07")); }
    /**
     * Returns the exception so callers can throw it or pass it to orElseThrow.
     */
    private static IllegalArgumentException bad(String message) { return new IllegalArgumentException(message); }
}
