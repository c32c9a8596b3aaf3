/*
 * Builds, checks and applies saved templates of two kinds: a block with its state and block-entity
 * SNBT, and a player preset made of chosen sections. capture copies a template out of a world
 * snapshot JSON, or takes one supplied in the request, and returns it through validate, which also
 * normalises it. expand turns a stored template into a patch for a world target. preview runs
 * expand first, so a mismatch fails before it counts before/after sizes and packs an apply
 * payload. Errors are thrown as VaultStore.Failure with a code and translated text, and inventory
 * and equipment slots are split by membership in Inventory.EQUIPMENT_SLOT_MAPPING.
 */
package dev.pellano.editor.vault;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.world.WorldNbt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Inventory;

public final class VaultTemplates {
    private VaultTemplates() {}

    /**
     * Section names a player preset may hold. Set.of gives no stable iteration order, so
     * allSections sorts them before they reach JSON.
     */
    public static final Set<String> SECTIONS = Set.of(
            "inventory", "equipment", "ender", "attributes", "effects", "game_mode");

    /**
     * Only these two kinds have template support; any other kind is refused by preview and
     * validate.
     */
    public static boolean supported(String kind) {
        return kind.equals("block") || kind.equals("player_preset");
    }

    /**
     * Builds the failure without throwing it, so callers write throw fail(...). No method here
     * declares it, so Failure must be unchecked.
     */
    private static VaultStore.Failure fail(String code, String text) {
        return new VaultStore.Failure(code, text);
    }

    /**
     * Returns the nested object under key, or fails with BAD_REQUEST when the key is absent or
     * holds a non-object, including JSON null.
     */
    private static JsonObject object(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonObject()) throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.2c8bae988b", key));
        return o.getAsJsonObject(key);
    }

    /**
     * Rejects any key outside allowed. Missing keys are not checked here.
     */
    private static void keys(JsonObject o, Set<String> allowed) {
        for (String k : o.keySet()) if (!allowed.contains(k)) throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaulttemplates.a9a16c5131", k));
    }

    /**
     * Reads a section list, which must be a non-empty array of distinct strings, each in allowed.
     * The request's order is kept. For example, [] fails before the loop, and ["ender","ender"]
     * fails on its second entry.
     */
    private static List<String> selected(JsonElement raw, Set<String> allowed) {
        if (raw == null || !raw.isJsonArray() || raw.getAsJsonArray().isEmpty()) throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaulttemplates.76d19b5570"));
        ArrayList<String> result = new ArrayList<>();
        for (JsonElement v : raw.getAsJsonArray()) {
            if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isString() || !allowed.contains(v.getAsString()) || result.contains(v.getAsString())) {
                throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaulttemplates.5a79f0b7fa"));
            }
            result.add(v.getAsString());
        }
        return result;
    }

    private static JsonArray array(Collection<String> values) {
        JsonArray a = new JsonArray();
        values.forEach(a::add);
        return a;
    }

    /**
     * Sorted copy of SECTIONS, so the default list is the same on every call.
     */
    public static JsonArray allSections() {
        return array(new TreeSet<>(SECTIONS));
    }

    /**
     * Captures a player preset for backup. With neither template nor sections given, every section
     * is captured. The result is then cut to the requested sections, which matters when a supplied
     * template holds more than was asked for. Without sections, all of the template's own keys are
     * kept.
     */
    public static JsonObject backupTemplate(JsonObject request) {
        // Copy, so adding the default sections does not change the caller's request.
        JsonObject r = request.deepCopy();
        if (!r.has("template") && !r.has("sections")) r.add("sections", allSections());
        JsonObject t = capture("player_preset", r);
        JsonObject sections = t.getAsJsonObject("sections");
        // Allowed names are the keys actually captured, so asking for a section the template lacks
        // fails here.
        List<String> chosen = r.has("sections") ? selected(r.get("sections"), sections.keySet())
                : new ArrayList<>(sections.keySet());
        JsonObject filtered = new JsonObject();
        for (String key : chosen) filtered.add(key, sections.get(key));
        t.add("sections", filtered);
        return t;
    }

    public static JsonObject capture(String kind, JsonObject request) {
        // A supplied template wins over the world snapshot and is only validated. Otherwise the
        // copied snapshot fields still go through validate, so both routes return the same
        // normalised form.
        if (request.has("template")) return validate(kind, object(request, "template"));
        JsonObject world = object(request, "world");
        JsonObject t = new JsonObject();
        if (kind.equals("block")) {
            if (!VaultStore.text(world, "kind", "", 32).equals("block")) {
                throw fail("wrong_kind", EditorI18n.tr("cadeditor.message.vaulttemplates.b8d9ae703b"));
            }
            // Values are copied as found; a missing one is stored as JSON null for validate to
            // judge.
            t.add("block", world.get("block")); t.add("block_state", world.get("block_state")); t.add("snbt", world.get("snbt"));
        } else {
            if (!world.has("player")) throw fail("wrong_kind", EditorI18n.tr("cadeditor.message.vaulttemplates.55d155d892"));
            JsonObject player = object(object(world, "views"), "player");
            JsonObject sections = new JsonObject();
            for (String section : selected(request.get("sections"), SECTIONS)) {
                if (section.equals("inventory") || section.equals("equipment")) {
                    JsonArray slots = new JsonArray();
                    // Inventory and equipment both come from the one container list. The ==
                    // compares membership in EQUIPMENT_SLOT_MAPPING with whether this pass is
                    // equipment, so a mapped slot goes only to equipment and an unmapped slot only
                    // to inventory.
                    for (JsonElement row : object(player, "container").getAsJsonArray("slots")) {
                        int slot = row.getAsJsonObject().get("slot").getAsInt();
                        if (Inventory.EQUIPMENT_SLOT_MAPPING.containsKey(slot) == section.equals("equipment")) slots.add(row.deepCopy());
                    }
                    JsonObject container = new JsonObject(); container.add("slots", slots); sections.add(section, container);
                } else if (section.equals("ender")) {
                    JsonObject c = new JsonObject(); c.add("slots", object(player, "ender").get("slots").deepCopy()); sections.add(section, c);
                } else {
                    // Attributes, effects and game_mode copy the raw player field under its stored
                    // name; for example, effects reads active_effects.
                    sections.add(section, player.get(field(section)).deepCopy());
                }
            }
            t.add("sections", sections);
        }
        return validate(kind, t);
    }

    /**
     * Returns a checked deep copy and leaves raw untouched; the block branch also rewrites snbt in
     * the copy.
     */
    public static JsonObject validate(String kind, JsonObject raw) {
        // Runs first, so an over-deep input is refused before deepCopy walks the whole tree.
        VaultStore.checkDepth(raw);
        JsonObject t = raw.deepCopy();
        if (kind.equals("block")) {
            keys(t, Set.of("block", "block_state", "snbt"));
            String id = VaultStore.text(t, "block", "", 256);
            // Ids need a namespace and a path, both lowercase. For example, minecraft:chest
            // passes, while Chest or a bare chest fails.
            if (!id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaulttemplates.60c501d0bf"));
            for (Map.Entry<String, JsonElement> e : object(t, "block_state").entrySet())
                if (!e.getValue().isJsonPrimitive() || !e.getValue().getAsJsonPrimitive().isString()) throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaulttemplates.900763e635"));
            // The snbt must parse and carry a non-empty id tag, and it is stored back in the form
            // the parsed tag prints.
            CompoundTag nbt = WorldNbt.parse(VaultStore.text(t, "snbt", "", 8_388_608));
            if (nbt.getString("id").isEmpty()) throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaulttemplates.e794e723a9"));
            // Position keys are dropped so the stored block entity is not tied to where it was
            // captured; expand later puts the target's own values back.
            for (String k : List.of("x", "y", "z")) nbt.remove(k);
            t.addProperty("snbt", nbt.toString());
        } else if (kind.equals("player_preset")) {
            // Only a sections key is allowed at top level, its keys must be known section names,
            // and at least one section is required.
            keys(t, Set.of("sections")); JsonObject sections = object(t, "sections"); keys(sections, SECTIONS);
            if (sections.isEmpty()) throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaulttemplates.80f420c9e5"));
            for (Map.Entry<String, JsonElement> e : sections.entrySet()) {
                String key = e.getKey(); JsonElement v = e.getValue();
                // Container sections must be an object holding only a slots array of {slot, stack}
                // rows.
                if (Set.of("inventory", "equipment", "ender").contains(key)) {
                    if (!v.isJsonObject()) throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaulttemplates.de9c9e6dcc"));
                    JsonObject c = v.getAsJsonObject(); keys(c, Set.of("slots"));
                    if (!c.has("slots") || !c.get("slots").isJsonArray()) throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaulttemplates.b40956aa8b"));
                    HashSet<Integer> seen = new HashSet<>();
                    for (JsonElement row : c.getAsJsonArray("slots")) {
                        if (!row.isJsonObject()) throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaulttemplates.cd74750a12"));
                        JsonObject r = row.getAsJsonObject(); keys(r, Set.of("slot", "stack"));
                        int i; try {
                            if (!r.has("slot") || !r.get("slot").isJsonPrimitive() || !r.getAsJsonPrimitive("slot").isNumber()) throw new IllegalArgumentException();
                            // intValueExact accepts 3 or 3.0 but throws for 3.5 or values outside
                            // int range. Every such throw, and a missing or non-numeric slot,
                            // becomes the same BAD_REQUEST.
                            i = r.get("slot").getAsBigDecimal().intValueExact();
                        } catch (RuntimeException ex) { throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaulttemplates.a2cfc87aff")); }
                        // Slots must be non-negative and unique within a section; seen.add returns
                        // false on a repeat.
                        if (i < 0 || !seen.add(i)) throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaulttemplates.8d0aca0da1"));
                        // Equipment slots must be in the mapping, and inventory slots must be
                        // below 36 and unmapped, so slot 36 is refused for inventory whatever the
                        // mapping holds. Ender slots face only the checks above.
                        if ((key.equals("equipment") && !Inventory.EQUIPMENT_SLOT_MAPPING.containsKey(i))
                                || (key.equals("inventory") && (i >= 36 || Inventory.EQUIPMENT_SLOT_MAPPING.containsKey(i)))) {
                            throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaulttemplates.f82bc88011"));
                        }
                        JsonObject stack = object(r, "stack");
                        // An empty stack is exactly {"empty": true}; any extra key or a false
                        // value fails.
                        if (stack.has("empty")) {
                            if (!stack.get("empty").isJsonPrimitive() || !stack.getAsJsonPrimitive("empty").isBoolean() || !stack.get("empty").getAsBoolean() || stack.size() != 1) throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaulttemplates.42a750c321"));
                        } else {
                            // A real stack needs id text plus comps and removed objects. Count
                            // must only be present; its type is not checked.
                            VaultStore.text(stack, "id", "", 256); object(stack, "comps"); object(stack, "removed");
                            if (!stack.has("count")) throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaulttemplates.173d8c1405"));
                        }
                    }
                } else if (key.equals("game_mode")) {
                    // game_mode must be a string. Attributes and effects must be arrays, and their
                    // entries are not inspected.
                    if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isString()) throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaulttemplates.c5525fd7a3"));
                } else if (!v.isJsonArray()) throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaulttemplates.c02ae23cc1"));
            }
        } else throw fail("wrong_kind", EditorI18n.tr("cadeditor.message.vaulttemplates.0b91304303"));
        return t;
    }

    /**
     * Maps a section name to the player view field it is stored under; names not listed are the
     * same in both places.
     */
    private static String field(String section) {
        return switch (section) {
            case "effects" -> "active_effects";
            case "game_mode" -> "playerGameType";
            default -> section;
        };
    }

    /**
     * Summarises a stored template without its contents. A block gives its id and the number of
     * state fields and of top-level NBT keys; a preset gives its section names and a size per
     * section from count.
     */
    public static JsonObject describe(String kind, JsonObject t) {
        JsonObject out = new JsonObject();
        if (kind.equals("block")) {
            out.add("block", t.get("block")); out.addProperty("blockStateFields", object(t, "block_state").size());
            out.addProperty("nbtFields", WorldNbt.parse(t.get("snbt").getAsString()).size());
        } else {
            out.add("sections", array(object(t, "sections").keySet())); JsonObject counts = new JsonObject();
            for (Map.Entry<String, JsonElement> e : object(t, "sections").entrySet())
                counts.addProperty(e.getKey(), count(e.getValue())); out.add("counts", counts);
        }
        return out;
    }

    /**
     * Size used in summaries: array length, slot count for a container object, key count for other
     * objects, 0 when absent, and 1 for a single value such as a game mode string.
     */
    private static int count(JsonElement value) {
        if (value == null) return 0;
        if (value.isJsonArray()) return value.getAsJsonArray().size();
        if (value.isJsonObject()) { JsonObject o = value.getAsJsonObject(); return o.has("slots") ? o.getAsJsonArray("slots").size() : o.size(); }
        return 1;
    }

    public static void requireBlockType(String expected, String actual) {
        if (!expected.equals(actual)) throw fail("block_type_mismatch", EditorI18n.tr("cadeditor.message.vaulttemplates.8d665f79c1", expected, actual));
    }

    /**
     * Turns a spec into a patch for the world target. The template is validated again here, so a
     * stored entry is checked each time it is expanded, not only when saved.
     */
    public static JsonObject expand(JsonObject spec, JsonObject world) {
        keys(spec, Set.of("kind", "template", "sections"));
        String kind = VaultStore.text(spec, "kind", "", 16); JsonObject t = validate(kind, object(spec, "template")); JsonObject patch = new JsonObject();
        if (kind.equals("block")) {
            // Block templates have no sections to pick from.
            if (spec.has("sections")) throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaulttemplates.d70a735c8b"));
            if (!VaultStore.text(world, "kind", "", 16).equals("block")) throw fail("wrong_kind", EditorI18n.tr("cadeditor.message.vaulttemplates.651ba5df8c"));
            requireBlockType(t.get("block").getAsString(), VaultStore.text(world, "block", "", 256));
            CompoundTag before = WorldNbt.parse(VaultStore.text(world, "snbt", "", 8_388_608));
            CompoundTag next = WorldNbt.parse(t.get("snbt").getAsString());
            // Compares the parsed id tags; Objects.equals also passes when both are absent.
            if (!Objects.equals(before.get("id"), next.get("id"))) throw fail("block_type_mismatch", EditorI18n.tr("cadeditor.message.vaulttemplates.42df881a4c"));
            // The target keeps its own id, coordinates and keepPacked: the template's values are
            // removed and the target's copied in, and a key the target lacks stays absent. For
            // example, a template applied to a block at 10 64 -3 ends with x 10, y 64, z -3.
            for (String key : List.of("id", "x", "y", "z", "keepPacked")) { next.remove(key); if (before.contains(key)) next.put(key, before.get(key).copy()); }
            patch.addProperty("snbt", next.toString()); patch.add("block_state", t.get("block_state").deepCopy());
        } else {
            if (!world.has("player")) throw fail("wrong_kind", EditorI18n.tr("cadeditor.message.vaulttemplates.d38a8a0258"));
            // A subset of the template's own sections, chosen by the same rules as in
            // backupTemplate.
            JsonObject sections = object(t, "sections"); List<String> chosen = spec.has("sections") ?
                    selected(spec.get("sections"), sections.keySet()) : new ArrayList<>(sections.keySet());
            JsonObject player = new JsonObject(); JsonArray slots = new JsonArray();
            for (String key : chosen) {
                // Inventory and equipment slots are merged into one list because the world keeps
                // them in the single container. Other sections go under their stored field name.
                if (key.equals("inventory") || key.equals("equipment")) object(sections, key).getAsJsonArray("slots").forEach(v -> slots.add(v.deepCopy()));
                else player.add(field(key), sections.get(key).deepCopy());
            }
            // The container is added only when one of the two was chosen, so a patch for, say,
            // only effects has no container key.
            if (chosen.contains("inventory") || chosen.contains("equipment")) {
                JsonObject c = new JsonObject(); c.add("slots", slots); player.add("container", c);
            }
            JsonObject entity = new JsonObject(); entity.add("player", player); patch.add("entity", entity);
        }
        return patch;
    }

    /**
     * Builds what is shown before applying: a summary of what the chosen sections would overwrite,
     * and an apply object. expand runs first, so a template that cannot be applied fails before
     * anything is summarised. Its patch is used only for the block counts.
     */
    public static JsonObject preview(JsonObject entry, JsonObject request) {
        JsonObject world = object(request, "world"); String kind = VaultStore.text(entry, "kind", "", 16);
        if (!supported(kind)) throw fail("wrong_kind", EditorI18n.tr("cadeditor.message.vaulttemplates.9ddcba611f"));
        JsonObject spec = new JsonObject(); spec.addProperty("kind", kind); spec.add("template", object(entry, "template").deepCopy());
        if (request.has("sections")) spec.add("sections", request.get("sections").deepCopy());
        JsonObject expanded = expand(spec, world); JsonObject summary = new JsonObject(); summary.addProperty("kind", kind);
        // The target label is the block id, or the player's name with a translated default.
        summary.addProperty("target", kind.equals("block") ? world.get("block").getAsString() : VaultStore.text(object(world, "player"), "name", EditorI18n.tr("cadeditor.message.vaulttemplates.d22b874557"), 256));
        JsonArray rows = new JsonArray();
        if (kind.equals("block")) { addSummary(rows, "block_state", object(world, "block_state").size(), object(expanded, "block_state").size());
            // These rows compare counts of top-level NBT keys in the current and resulting block
            // entity, not their values.
            addSummary(rows, "block_entity", WorldNbt.parse(world.get("snbt").getAsString()).size(), WorldNbt.parse(expanded.get("snbt").getAsString()).size());
        } else {
            JsonObject p = object(object(world, "views"), "player"); JsonObject sections = object(object(entry, "template"), "sections");
            // Same choice of sections that expand made, so the rows match the patch.
            List<String> chosen = spec.has("sections") ? selected(spec.get("sections"), sections.keySet()) : new ArrayList<>(sections.keySet());
            for (String k : chosen) {
                JsonElement old = p.get(field(k));
                if (k.equals("inventory") || k.equals("equipment")) {
                    // Counts the target's current slots of this kind with the same split used in
                    // capture; the template side is counted from its slots list.
                    int n = 0; for (JsonElement row : object(p, "container").getAsJsonArray("slots")) if (Inventory.EQUIPMENT_SLOT_MAPPING.containsKey(row.getAsJsonObject().get("slot").getAsInt()) == k.equals("equipment")) n++;
                    addSummary(rows, k, n, count(sections.get(k)));
                } else if (k.equals("game_mode")) { JsonObject row = new JsonObject(); row.addProperty("section", k); row.add("before", old.deepCopy()); row.add("after", sections.get(k).deepCopy()); rows.add(row); }
                else addSummary(rows, k, count(old), count(sections.get(k)));
            }
        }
        summary.add("overwrites", rows); JsonObject apply = new JsonObject();
        // The apply object carries the snapshot's slot and revision alongside the spec in the
        // shape expand takes.
        apply.add("slot", object(world, "slot").deepCopy()); apply.addProperty("revision", VaultStore.text(world, "revision", "", 128)); apply.add("vault_template", spec);
        JsonObject out = new JsonObject(); out.add("summary", summary); out.add("apply", apply); return out;
    }

    /**
     * Appends one row holding a section name and its before/after sizes.
     */
    private static void addSummary(JsonArray rows, String section, int before, int after) {
        JsonObject r = new JsonObject(); r.addProperty("section", section); r.addProperty("before", before); r.addProperty("after", after); rows.add(r);
    }
}
