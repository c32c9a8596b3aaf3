/*
 * Describes the value shape of one data component as JSON by inspecting its runtime Codec object
 * graph through reflection, then probing the codec with sample inputs to learn ranges, sizes,
 * defaults and accepted forms. derive resolves the codec, has an Inspector build a tree of Node
 * objects, applies identity-keyed annotations for specific vanilla codecs, and wraps the tree in
 * an entry with coverage, unknown paths, numeric ranges, whole-codec probes and example values
 * taken from registered items. errors walks the same Node tree against an input and reparses each
 * node's codec to report failures at the deepest path it can reach. One Inspector carries a node
 * counter and a first-seen path map across a single tree, so it is built fresh in each derive
 * call.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Decoder;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapDecoder;
import com.mojang.serialization.codecs.EitherCodec;
import com.mojang.serialization.codecs.EitherMapCodec;
import com.mojang.serialization.codecs.KeyDispatchCodec;
import com.mojang.serialization.codecs.ListCodec;
import com.mojang.serialization.codecs.OptionalFieldCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.mojang.serialization.codecs.UnboundedMapCodec;

import dev.pellano.editor.ComponentValidation;
import dev.pellano.editor.EditorI18n;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.advancements.criterion.MinMaxBounds;
import net.minecraft.advancements.criterion.StatePropertiesPredicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentExactPredicate;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.predicates.DataComponentPredicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.HolderSetCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.AdventureModePredicate;
import net.minecraft.world.item.component.CustomData;

/**
 * Derives an editor schema by reflecting on the runtime component Codec.
 * Validation always uses the component Codec. Unknown forms are marked
 * unknown instead of guessed.
 */
public final class ComponentSchema {
    /**
     * Written into every entry as schema_version.
     */
    public static final int VERSION = 3;
    /**
     * Limits recursion depth in both inspectRaw and diagnose; the root is depth 0, so depths 0
     * through 12 are inspected and depth 13 becomes an unknown placeholder.
     */
    private static final int MAX_DEPTH = 12;
    /**
     * Counted per Inspector across the whole tree, not per branch; the check that would push the
     * count to 161 yields an unknown "object" node instead of inspecting the codec.
     */
    private static final int MAX_NODES = 160;

    private ComponentSchema() {}

    /** One inspected Codec form. */
    public static final class Node {
        /**
         * Holds only this node's own properties; child nodes live in the fields below and are
         * merged in by toJson.
         */
        final JsonObject json = new JsonObject();
        /**
         * Kept so diagnose can reparse the input fragment at exactly this node.
         */
        final Codec<?> codec;
        /**
         * Insertion-ordered, so exported fields keep the order in which collectFields found them.
         */
        final LinkedHashMap<String, Node> fields = new LinkedHashMap<>();
        /**
         * Schema of a list element or of a map value.
         */
        Node element;
        /**
         * Schema of a map key; diagnose treats a node with both key and element as a map.
         */
        Node key;
        /**
         * Union branches, the inline form of a holder, or dispatch variants, depending on the node
         * type.
         */
        final List<Node> alternatives = new ArrayList<>();
        /**
         * Every node starts out required; derive's field loop in inspectRaw overwrites optional
         * for record fields.
         */
        Node(Codec<?> codec, String path) {
            this.codec = codec;
            json.addProperty("path", path);
            json.addProperty("optional", false);
        }
        /**
         * Writes the same string to both "type" and "kind"; other code reads either one, so the
         * two must stay equal.
         */
        void type(String type) { json.addProperty("type", type); json.addProperty("kind", type); }
        /**
         * A second call replaces the reason, so the last recorded reason wins; the flag stays
         * until some caller removes both keys.
         */
        void unknown(String reason) { json.addProperty("unknown", true); json.addProperty("reason", reason); }
        /**
         * Works on a deep copy so exporting never adds children to the node's own json, letting
         * toJson be called repeatedly, as derive does when it re-exports after the budget check.
         */
        public JsonObject toJson() {
            JsonObject out = json.deepCopy();
            if (!fields.isEmpty()) { JsonArray a = new JsonArray(); fields.values().forEach(n -> a.add(n.toJson())); out.add("fields", a); }
            if (element != null) out.add("element", element.toJson());
            if (key != null) out.add("key", key.toJson());
            // Dispatch nodes (type "variants") export their branches under "variants"; every other
            // node uses "alternatives".
            if (!alternatives.isEmpty()) { JsonArray a = new JsonArray(); alternatives.forEach(n -> a.add(n.toJson())); out.add(json.has("type") && json.get("type").getAsString().equals("variants") ? "variants" : "alternatives", a); }
            return out;
        }
    }

    /**
     * root is the Node tree that errors diagnoses against; numericRanges is the same array stored
     * in entry as ranges_for_ui.
     */
    public record Derived(String id, Node root, JsonObject entry, JsonArray numericRanges) {}

    /**
     * Builds one component's schema entry; the item scan below reads every registered item's
     * default components, so the cost grows with the item registry.
     */
    public static Derived derive(String raw, RegistryAccess access) {
        Identifier id = Identifier.parse(raw);
        Codec<?> codec = ComponentValidation.type(id.toString()).codec();
        Inspector inspector = new Inspector(access);
        Node root;
        // A failure anywhere in inspection collapses to a single opaque root, so derive still
        // returns an entry, which then gets coverage "unknown" and editable "snbt_only".
        try {
            root = inspector.inspect(codec, "$", 0, identitySet());
        } catch (RuntimeException error) {
            root = new Node(codec, "$");
            root.type("object");
            root.unknown("codec_inspection_failed:" + error.getClass().getSimpleName());
        }
        // Annotations run on the finished tree and match codecs by identity, so they only affect
        // components whose codec object is one of the listed vanilla ones.
        annotateVanillaSemantics(id, codec, inspector, root);
        // Probes run against the whole component codec, independent of the derived shape.
        JsonArray inputProbes = runtimeInputProbes(codec, inspector.ops);
        JsonObject entry = new JsonObject();
        entry.addProperty("id", id.toString());
        entry.addProperty("schema_version", VERSION);
        // Any namespace other than minecraft is reported as a mod, e.g. "foo:bar" gives "mod:foo".
        entry.addProperty("source", id.getNamespace().equals("minecraft") ? "vanilla" : "mod:" + id.getNamespace());
        entry.addProperty("schema_source", "runtime_codec_structural_adapter");
        // For minecraft:damage the scoped key is "item.component.minecraft.damage" and the plain
        // key is "item.component.damage"; the plain key is only used for the minecraft namespace,
        // and if neither has a translation the label is JSON null.
        String label = "item.component." + id.getPath();
        String scopedLabel = "item.component." + id.getNamespace() + "." + id.getPath();
        net.minecraft.locale.Language language = net.minecraft.locale.Language.getInstance();
        entry.add("label_key", language.has(scopedLabel) ? new JsonPrimitive(scopedLabel)
                : id.getNamespace().equals("minecraft") && language.has(label)
                ? new JsonPrimitive(label) : JsonNull.INSTANCE);
        entry.addProperty("coverage_scope", "exported_field_structure_not_gameplay_or_exhaustive_semantics");
        // "fields" is a one-element array holding the root node, not the root's own fields.
        entry.add("fields", array(root.toJson()));
        JsonArray unknown = new JsonArray();
        countUnknown(root, unknown);
        // "full" when no node anywhere is unknown, "unknown" when the root itself is unknown and
        // has no fields, element or alternatives (a key child alone does not count), otherwise
        // "partial".
        entry.addProperty("coverage", unknown.isEmpty() ? "full" : root.json.get("unknown") != null && root.fields.isEmpty() && root.element == null && root.alternatives.isEmpty() ? "unknown" : "partial");
        entry.add("unknown_paths", unknown);
        JsonArray reasons = new JsonArray();
        unknownReasons(root, reasons);
        entry.add("unknown_details", reasons);
        // Both an opaque root and a free NBT root send editing to SNBT, since neither gives the
        // editor fixed fields.
        boolean opaque = root.json.has("unknown") && root.fields.isEmpty() && root.element == null && root.alternatives.isEmpty();
        boolean freeNbt = root.json.get("kind").getAsString().equals("nbt");
        entry.addProperty("editable", opaque || freeNbt ? "snbt_only" : "structured");
        entry.addProperty("editable_reason", opaque ? "opaque_codec_use_component_validate"
                : freeNbt ? "free_nbt_has_no_fixed_form_fields"
                : "derived_shape_with_whole_codec_validation");
        entry.addProperty("validator_route", "component_validate");
        // Collected after annotation, so the min/max written by annotateVanillaSemantics appear in
        // the UI ranges.
        JsonArray ranges = new JsonArray();
        numericFields(root, ranges);
        entry.add("ranges_for_ui", ranges);
        entry.add("input_probes", inputProbes);
        // values holds every distinct encoded value seen; prototypes keeps at most three of them;
        // total is a one-slot array because the lambda below cannot assign a local.
        JsonArray prototypes = new JsonArray(); Set<String> values = new HashSet<>(); int[] total = {0};
        DataComponentType<?> type = ComponentValidation.type(id.toString());
        // Items are visited in identifier order so the same examples are picked on every run.
        net.minecraft.core.registries.BuiltInRegistries.ITEM.listElements()
                .sorted(Comparator.comparing(h -> h.key().identifier().toString()))
                .forEach(holder -> {
                    Object value = holder.value().components().get(type);
                    if (value == null) return;
                    // Counted before encoding, so items whose value fails to encode still add to
                    // prototype_item_count.
                    total[0]++;
                    try {
                        JsonElement encoded = encode(codec, value, inspector.ops);
                        // values.add runs first, so every distinct encoding is recorded even when
                        // it is skipped as an example for being the fourth or later, or for being
                        // 1800 characters or longer.
                        if (values.add(encoded.toString()) && prototypes.size() < 3 && encoded.toString().length() < 1800) {
                            JsonObject row = new JsonObject(); row.addProperty("item", holder.key().identifier().toString()); row.add("value", encoded); prototypes.add(row);
                        }
                    } catch (RuntimeException ignored) {}
                });
        entry.add("prototype_examples", prototypes);
        entry.addProperty("prototype_item_count", total[0]);
        // True only when each distinct value became an example; e.g. four distinct values give
        // three examples and false, as does one distinct value that was too long.
        entry.addProperty("prototype_examples_complete", values.size() == prototypes.size());
        JsonObject summary = new JsonObject();
        summary.addProperty("item_count", total[0]);
        summary.addProperty("distinct_value_count", values.size());
        summary.addProperty("example_count", prototypes.size());
        summary.addProperty("universal_default", false);
        entry.add("default_from_prototypes", summary);
        // Past 22,000 serialized characters the structure is replaced by an opaque root and ranges
        // are cleared, while probes, examples and the summary stay; the returned root is also the
        // placeholder, so errors then reports only a whole-codec error at "$".
        if (entry.toString().length() > 22_000) {
            root = new Node(codec, "$"); root.type("object"); root.unknown("schema_wire_budget_exceeded");
            entry.add("fields", array(root.toJson())); entry.addProperty("coverage", "unknown");
            JsonArray paths = new JsonArray(); countUnknown(root, paths); entry.add("unknown_paths", paths);
            JsonArray details = new JsonArray(); unknownReasons(root, details); entry.add("unknown_details", details);
            ranges = new JsonArray(); entry.add("ranges_for_ui", ranges); entry.addProperty("editable", "snbt_only");
            entry.addProperty("editable_reason", "schema_wire_budget_exceeded_use_component_validate");
        }
        return new Derived(id.toString(), root, entry, ranges);
    }

    /** Applies annotations specific to individual vanilla component codecs to the root node. */
    private static void annotateVanillaSemantics(Identifier id, Codec<?> root,
                                                      Inspector inspector, Node node) {
        // Forces these two to a plain identifier and clears any unknown mark; catalog is the
        // component path, e.g. "item_model".
        if (root == DataComponents.ITEM_MODEL.codec() || root == DataComponents.TOOLTIP_STYLE.codec()) {
            node.type("identifier");
            node.json.remove("unknown"); node.json.remove("reason");
            node.json.addProperty("catalog", id.getPath());
        }
        // Declares the full int range and records whether both int extremes actually decode as
        // JSON numbers.
        if (root == DataComponents.MAP_ID.codec() || root == DataComponents.MAP_COLOR.codec()) {
            node.json.remove("unknown"); node.json.remove("reason");
            node.type("int"); node.json.addProperty("min", Integer.MIN_VALUE);
            node.json.addProperty("max", Integer.MAX_VALUE);
            node.json.addProperty("constraint_source",
                    "int_storage_domain_boundary_probed_json_narrowing_allowed");
            node.json.addProperty("storage_boundary_probes_ok", safeParse(root,
                    new JsonPrimitive(Integer.MIN_VALUE), inspector.ops)
                    && safeParse(root, new JsonPrimitive(Integer.MAX_VALUE), inspector.ops));
        }
        // Candidate hints are applied to every node in these trees that carries a registry.
        if (root == DataComponents.TRIM.codec()
                || root == DataComponents.PROVIDES_TRIM_MATERIAL.codec()
                || root == DataComponents.LOCK.codec()
                || root == DataComponents.CAN_BREAK.codec()
                || root == DataComponents.CAN_PLACE_ON.codec()) {
            annotateCandidates(node);
        }
        if (root == DataComponents.POTION_CONTENTS.codec()) annotateColor(node);
    }

    /**
     * Only nodes with a non-null registry string get candidate hints, but recursion visits every
     * child, element, key and alternative regardless.
     */
    private static void annotateCandidates(Node node) {
        if (node.json.has("registry") && !node.json.get("registry").isJsonNull()) {
            String registry = node.json.get("registry").getAsString();
            node.json.addProperty("candidate_source", "runtime_registry");
            node.json.addProperty("candidate_route", registry);
            node.json.addProperty("allow_manual_id", true);
            // The equipment asset registry is turned into a plain identifier with the registry
            // kept as resource_registry; type is overwritten first, so such a node no longer reads
            // as holder_set below.
            if (registry.equals(net.minecraft.world.item.equipment.EquipmentAssets.ROOT_ID
                    .identifier().toString())) {
                node.type("identifier");
                node.json.remove("registry");
                node.json.remove("candidate_route");
                node.json.addProperty("resource_registry", registry);
                node.json.addProperty("candidate_source", "manual_resource_identifier");
                node.json.addProperty("constraint_notes",
                        "Equipment asset ResourceKey codec accepts an identifier without registry lookup; "
                                + "this client resource catalog is not a RegistryAccess registry");
            }
            // Holder sets also get a tag route, e.g. "tags:minecraft:block" for the block
            // registry.
            if (node.json.get("kind").getAsString().equals("holder_set")) {
                node.json.addProperty("tag_candidate_route", "tags:" + registry);
            }
        }
        for (Node child : node.fields.values()) annotateCandidates(child);
        if (node.element != null) annotateCandidates(node.element);
        if (node.key != null) annotateCandidates(node.key);
        for (Node child : node.alternatives) annotateCandidates(child);
    }

    /**
     * Looks for custom_color only among the root's own fields and those of its alternatives, not
     * in deeper fields.
     */
    private static void annotateColor(Node root) {
        Node color = root.fields.get("custom_color");
        if (color != null) {
            color.json.addProperty("format", "rgb");
            color.json.addProperty("shape_notes",
                    "PotionContents custom_color is Codec.INT; RGB display hint is not a 24-bit validation bound");
        }
        for (Node child : root.alternatives) annotateColor(child);
    }

    /**
     * Lists component ids whose type has a codec, sorted as strings; types without a codec are
     * left out.
     */
    public static List<String> persistentIds() {
        return BuiltInRegistries.DATA_COMPONENT_TYPE.entrySet().stream()
                .filter(e -> e.getValue().codec() != null)
                .map(e -> e.getKey().identifier().toString()).sorted().toList();
    }

    /**
     * Emits one row per int, long, float or double node in tree order; min, max and default are
     * always present, as JSON null when unknown, while the exclusive and NaN/infinity flags appear
     * only when set. Key nodes are not visited.
     */
    private static void numericFields(Node n, JsonArray out) {
        if (n.json.has("type") && List.of("int", "long", "float", "double").contains(n.json.get("type").getAsString())) {
            JsonObject row = new JsonObject(); row.add("path", n.json.get("path")); row.add("number_type", n.json.get("type"));
            for (String key : List.of("min", "max", "default")) row.add(key, n.json.has(key) ? n.json.get(key) : JsonNull.INSTANCE);
            for (String key : List.of("min_exclusive", "allow_nan", "allow_positive_infinity", "allow_negative_infinity")) if (n.json.has(key)) row.add(key, n.json.get(key));
            out.add(row);
        }
        n.fields.values().forEach(c -> numericFields(c, out));
        if (n.element != null) numericFields(n.element, out);
        n.alternatives.forEach(c -> numericFields(c, out));
    }
    /**
     * Pre-order walk over fields, element, key and alternatives collecting path and reason of
     * every node marked unknown.
     */
    private static void unknownReasons(Node n, JsonArray out) { if (n.json.has("unknown")) { JsonObject row = new JsonObject(); row.add("path", n.json.get("path")); row.add("reason", n.json.get("reason")); out.add(row); } n.fields.values().forEach(c -> unknownReasons(c, out)); if (n.element != null) unknownReasons(n.element, out); if (n.key != null) unknownReasons(n.key, out); n.alternatives.forEach(c -> unknownReasons(c, out)); }
    /**
     * Same walk as unknownReasons but collects only paths; derive uses whether the result is empty
     * to pick coverage.
     */
    private static void countUnknown(Node node, JsonArray out) { if (node.json.has("unknown")) out.add(node.json.get("path")); node.fields.values().forEach(n -> countUnknown(n, out)); if (node.element != null) countUnknown(node.element, out); if (node.key != null) countUnknown(node.key, out); node.alternatives.forEach(n -> countUnknown(n, out)); }

    /**
     * ops is registry-aware JSON used for almost all probes; nbtOps exists because JSON numbers
     * cannot carry NaN or infinity; nodes is the budget counter; firstPaths maps each codec, by
     * reference, to the first path where it was inspected.
     */
    private static final class Inspector {
        final DynamicOps<JsonElement> ops; final DynamicOps<net.minecraft.nbt.Tag> nbtOps; int nodes; final Map<Object, String> firstPaths = new IdentityHashMap<>();
        /**
         * Both contexts come from the RegistryAccess, so probes of holder and registry codecs can
         * resolve ids against live registries.
         */
        Inspector(RegistryAccess access) { this.ops = access.createSerializationContext(JsonOps.INSTANCE); this.nbtOps = access.createSerializationContext(NbtOps.INSTANCE); }

        /**
         * Every child in the tree is built through this method, so the corrections below also
         * apply when these codecs appear nested inside other components.
         */
        Node inspect(Codec<?> outer, String path, int depth, Set<Object> ancestors) {
            Node n = inspectRaw(outer, path, depth, ancestors);
            if (outer == AdventureModePredicate.CODEC
                    || outer == DataComponents.CAN_BREAK.codec()
                    || outer == DataComponents.CAN_PLACE_ON.codec()) {
                // A list branch that rejects an empty list but accepts one entry is non-empty.
                for (Node branch : n.alternatives) {
                    // Skips branches that are not lists, are maps, or accept an empty list.
                    if (branch.element == null || branch.key != null
                            || safeParse(branch.codec, new JsonArray(), ops)) continue;
                    // A branch that rejects [] but accepts [{}] is recorded as needing at least
                    // one entry; if [{}] also fails nothing is concluded.
                    if (!safeParse(branch.codec, array(new JsonObject()), ops)) continue;
                    branch.json.addProperty("min_size", 1);
                    branch.json.addProperty("constraint_source",
                            "official_adventure_predicate_nonempty_list_boundary_decode");
                    branch.json.remove("unknown"); branch.json.remove("reason");
                }
            }
            // n.element is the property map's value schema; its string alternatives are the
            // exact-value form, so their unknown marks are cleared.
            if (outer == StatePropertiesPredicate.CODEC && n.element != null) {
                n.json.addProperty("candidate_source", "runtime_block_state_definition");
                n.json.addProperty("candidate_route", "block_properties");
                n.json.addProperty("candidate_context", "selected_block_ids");
                n.json.addProperty("allow_manual_value", true);
                n.json.addProperty("constraint_notes",
                        "Property names and values are strings; exact value or inclusive min/max; "
                                + "candidates depend on selected blocks, codec does not require a matching block property");
                for (Node branch : n.element.alternatives) {
                    if (!branch.json.get("kind").getAsString().equals("string")) continue;
                    branch.json.remove("unknown"); branch.json.remove("reason");
                    branch.json.addProperty("constraint_source",
                            "official_state_property_exact_matcher_string_xmap");
                }
            }
            if (outer == ExtraCodecs.PLAYER_NAME) {
                n.json.addProperty("format", "player_name");
                n.json.addProperty("constraint_notes",
                        "ExtraCodecs.PLAYER_NAME also applies StringUtil.isValidPlayerName; "
                                + "the length range alone does not authorize arbitrary characters");
            }
            // Clears unknown only on this node; any unknown children produced for the bounds
            // object keep their marks.
            if (outer == MinMaxBounds.Ints.CODEC) {
                n.json.remove("unknown"); n.json.remove("reason");
                n.json.addProperty("constraint_notes",
                        "Integer exact value or inclusive min/max object; omitted bounds are unbounded; "
                                + "min must be <= max; validated by MinMaxBounds.Ints.CODEC");
            }
            // Each property holds an empty array; e.g. if 17 properties are rejected while 16
            // decode, max_size is 16. Rejection of the empty object records nothing, and if all 65
            // sizes (0 to 64 properties) decode no max is recorded.
            if (outer == ExtraCodecs.PROPERTY_MAP) {
                for (Node branch : n.alternatives) {
                    if (!branch.json.get("kind").getAsString().equals("map")) continue;
                    // Grow the object one property at a time until the codec rejects it.
                    JsonObject object = new JsonObject();
                    for (int size = 0; size <= 64; size++) {
                        if (!safeParse(branch.codec, object, ops)) {
                            if (size > 0) {
                                branch.json.addProperty("max_size", size - 1);
                                branch.json.addProperty("constraint_source",
                                        "official_property_map_codec_boundary_decode");
                                branch.json.remove("unknown"); branch.json.remove("reason");
                            }
                            break;
                        }
                        object.add("property_" + size, new JsonArray());
                    }
                }
            }
            return n;
        }

        /**
         * Order matters: the ancestor check precedes the budget check so recursive references
         * never use up the node budget, and identity matches for specific codecs precede the
         * generic structural cases.
         */
        Node inspectRaw(Codec<?> outer, String path, int depth, Set<Object> ancestors) {
            Node n = new Node(outer, path);
            // ref_path is the first path where this codec was inspected anywhere in the tree,
            // which can be an earlier sibling branch rather than the enclosing ancestor.
            if (ancestors.contains(outer)) { n.type("recursive_ref"); n.json.addProperty("ref_path", firstPaths.get(outer)); return n; }
            // The depth test short-circuits, so a too-deep node does not increment the node
            // counter.
            if (depth > MAX_DEPTH || ++nodes > MAX_NODES) { n.type("object"); n.unknown("schema_depth_or_node_budget"); return n; }
            // next is a fresh copy, so siblings never see each other as ancestors; only the chain
            // from the root counts as recursion.
            firstPaths.putIfAbsent(outer, path); Set<Object> next = identitySet(); next.addAll(ancestors); next.add(outer);
            // Many checks below compare both outer and base, because the same codec can arrive
            // bare or wrapped.
            Object base = unwrap(outer);
            // Matched by class name with the type codec read from the captured field
            // val$typeCodec; only the id is described and all other data is left as free NBT.
            if (base.getClass().getName().equals("net.minecraft.world.item.component.TypedEntityData$1")
                    && member(base, "val$typeCodec") instanceof Codec<?> typeCodec) {
                n.type("typed_data"); n.json.addProperty("id_registry", registry(typeCodec));
                n.json.addProperty("id_field", "id"); n.json.addProperty("additional_fields", "free_nbt");
                Node id = inspect(typeCodec, path + ".id", depth + 1, next); id.json.addProperty("name", "id");
                n.fields.put("id", id);
                n.json.addProperty("shape_notes", "TypedEntityData.codec: required id plus remaining CompoundTag fields; original id stripped from free data");
                return n;
            }
            // Only the key is inspected; values depend on the chosen component and are pointed to
            // by value_schema_route.
            if (outer == DataComponentExactPredicate.CODEC) {
                n.type("map"); n.key = inspect(DataComponentType.PERSISTENT_CODEC, path + "{key}", depth + 1, next);
                n.json.addProperty("value_schema_route", "component_schema:<component-id>");
                n.json.addProperty("constraint_notes",
                        "Exact component values keyed by persistent component ID; unlike component_patch, "
                                + "!id removals are not accepted");
                n.json.addProperty("allow_removal", false); return n;
            }
            // Marked unknown so derive and diagnose treat the values as undescribed, while the key
            // schema is still exported.
            if (outer == DataComponentPredicate.CODEC) {
                n.type("map");
                n.key = inspect(DataComponentPredicate.Type.CODEC, path + "{key}", depth + 1, next);
                n.json.addProperty("editable", "snbt_only");
                n.json.addProperty("constraint_notes",
                        "Object keys select runtime data_component_predicate_type codecs, with "
                                + "data_component_type IDs as presence-only fallback using an empty object; "
                                + "values are decoded by the selected codec, not plain IDs or arbitrary NBT");
                // Value schemas depend on the selected key and are not exported.
                n.unknown("dependent_component_predicate_value_schemas_not_exported");
                return n;
            }
            // Returns with no children; each value's schema is looked up per component id through
            // value_schema_route.
            if (outer == DataComponentPatch.CODEC) {
                n.type("component_patch"); n.json.addProperty("registry", "minecraft:data_component_type");
                n.json.addProperty("value_schema_route", "component_schema:<component-id>");
                n.json.addProperty("shape_notes", "Object keyed by persistent component id; !id removes a component using an empty object; values use each registered component Codec");
                return n;
            }
            // BlockPos is described as exactly three ints.
            if (outer == BlockPos.CODEC) {
                n.type("list"); n.json.addProperty("min_size", 3); n.json.addProperty("max_size", 3);
                n.element = inspect(Codec.INT, path + "[]", depth + 1, next); n.json.addProperty("format", "block_position_xyz"); return n;
            }
            if (outer == net.minecraft.core.UUIDUtil.CODEC || outer == net.minecraft.core.UUIDUtil.AUTHLIB_CODEC
                    || outer == net.minecraft.core.UUIDUtil.LENIENT_CODEC
                    || outer == net.minecraft.core.UUIDUtil.STRING_CODEC) {
                // shapes lists only the encodings the probes proved acceptable: a canonical UUID
                // string and a four-int array.
                n.type("uuid"); JsonArray shapes = new JsonArray();
                if (safeParse(outer, new JsonPrimitive("00000000-0000-0000-0000-000000000001"), ops)) shapes.add("uuid_string");
                if (safeParse(outer, JsonParser.parseString("[0,0,0,1]"), ops)) shapes.add("four_int_array");
                n.json.add("shapes", shapes); return n;
            }
            if (outer == TagParser.FLATTENED_CODEC) {
                n.type("string"); n.json.addProperty("format", "snbt_compound");
                n.json.addProperty("editable", "snbt_only");
                n.json.addProperty("constraint_notes",
                        "TagParser.FLATTENED_CODEC parses one complete SNBT compound; "
                                + "malformed, non-compound or trailing input is rejected");
                return n;
            }
            // Kind "nbt" at the root makes derive export the component as snbt_only.
            if (outer == CustomData.CODEC || outer == CompoundTag.CODEC) { n.type("nbt"); n.json.addProperty("additional_fields", "free_nbt"); return n; }
            // Matches the text codec by identity, by its unwrapped form, or by its anonymous class
            // name; max_flat_size is copied only when that captured field holds a number.
            if (outer == net.minecraft.network.chat.ComponentSerialization.CODEC
                    || base == unwrap(net.minecraft.network.chat.ComponentSerialization.CODEC)
                    || base.getClass().getName()
                        .equals("net.minecraft.network.chat.ComponentSerialization$1")) {
                n.type("text_component");
                n.json.add("shapes", strings(List.of("string", "nonempty_list_of_text_components", "object")));
                if (member(base, "val$maxFlatSize") instanceof Number size) n.json.addProperty("max_flat_size", size);
                n.json.addProperty("shape_notes", "ComponentSerialization.CODEC: recursive contents dispatch (text/translate/score/selector/keybind/nbt), extra siblings and Style including click_event/hover_event; validate via component_validate");
                return n;
            }
            if (outer == ExtraCodecs.RESOURCE_PATH_CODEC
                    || outer == net.minecraft.world.item.equipment.trim.MaterialAssetGroup.AssetInfo.CODEC) {
                n.type("resource_path");
                n.json.addProperty("constraint_notes",
                        "ExtraCodecs.RESOURCE_PATH_CODEC validates the Identifier path grammar");
                return n;
            }
            // Kind is "identifier" without a registry, "tag" when a TagKey class appears within
            // seven levels of the codec graph, otherwise "registry"; the prefix is "#" only when a
            // #-prefixed probe decodes.
            if (outer == Identifier.CODEC || base == Identifier.CODEC) {
                String registry = registry(outer); boolean tag = containsClass(outer, "net.minecraft.tags.TagKey", 7);
                n.type(registry == null ? "identifier" : tag ? "tag" : "registry");
                if (tag) n.json.addProperty("prefix", safeParse(outer, new JsonPrimitive("#minecraft:schema_probe"), ops) ? "#" : "");
                if (registry != null) n.json.addProperty("registry", registry); return n;
            }
            if (base instanceof HolderSetCodec<?>) { n.type("holder_set"); n.json.addProperty("registry", registry(base)); n.json.add("shapes", strings(List.of("#tag", "identifier", "list_of_identifiers"))); n.json.addProperty("constraint_notes", "RegistryOps lookup; homogeneous holders; runtime tag membership"); return n; }
            // When inline values are allowed, the element codec's schema is added as an
            // alternative at the same path.
            if (base instanceof RegistryFileCodec<?> && member(base, "elementCodec") instanceof Codec<?> inline) {
                n.type("holder"); n.json.addProperty("registry", registry(base)); n.json.addProperty("allow_inline", Boolean.TRUE.equals(member(base, "allowInline")));
                if (Boolean.TRUE.equals(member(base, "allowInline"))) n.alternatives.add(inspect(inline, path, depth + 1, next)); return n;
            }
            // Numeric probes run on Codec.INT rather than the color codec itself; format is "rgb"
            // or "argb" by which codec matched.
            if (outer == ExtraCodecs.RGB_COLOR_CODEC || outer == ExtraCodecs.ARGB_COLOR_CODEC || base == ExtraCodecs.RGB_COLOR_CODEC || base == ExtraCodecs.ARGB_COLOR_CODEC) {
                n.type("int"); numeric(n, Codec.INT, "int"); n.json.addProperty("format", outer == ExtraCodecs.RGB_COLOR_CODEC || base == ExtraCodecs.RGB_COLOR_CODEC ? "rgb" : "argb"); n.json.addProperty("shape_notes", "ExtraCodecs also accepts a float channel list"); return n;
            }
            // A unit is recognised when an empty object decodes and the codec's toString starts
            // with "Unit".
            if (safeParse(outer, new JsonObject(), ops) && outer.toString().startsWith("Unit")) { n.type("unit"); n.json.addProperty("presence_flag", true); return n; }
            // Size limits come straight from the ListCodec accessors.
            if (base instanceof ListCodec<?> list) { n.type("list"); n.json.addProperty("min_size", list.minSize()); n.json.addProperty("max_size", list.maxSize()); n.element = inspect(list.elementCodec(), path + "[]", depth + 1, next); transformed(n, outer, base); return n; }
            if (base instanceof UnboundedMapCodec<?, ?> map) { n.type("map"); n.key = inspect(map.keyCodec(), path + "{key}", depth + 1, next); n.element = inspect(map.elementCodec(), path + "{value}", depth + 1, next); transformed(n, outer, base); return n; }
            // Both branches share this node's path, so they appear as alternatives rather than as
            // fields.
            if (base instanceof EitherCodec<?, ?> either) { n.type("union"); n.alternatives.add(inspect(either.first(), path, depth + 1, next)); n.alternatives.add(inspect(either.second(), path, depth + 1, next)); transformed(n, outer, base); return n; }
            if (base instanceof MapCodec.MapCodecCodec<?> mapCodec) {
                // A key-dispatch codec is tried first; when dispatch returns false the node falls
                // through to the plain object path below, keeping any unknown mark dispatch
                // already set.
                if (mapCodec.codec() instanceof KeyDispatchCodec<?, ?> dispatch && dispatch(n, dispatch, path, depth, next)) return n;
                // collectFields gets its own seen set, so codecs met during field collection do
                // not affect ancestor tracking.
                n.type("object"); LinkedHashMap<String, FieldInfo> definitions = new LinkedHashMap<>(); collectFields(mapCodec.codec(), null, definitions, identitySet(), 0);
                // A field whose optional default could not be resolved is marked unknown; an
                // optional field that resolved to no value gets default_absent instead.
                definitions.forEach((name, info) -> { Node child = inspect(info.codec, path + "." + name, depth + 1, next); child.json.addProperty("name", name); child.json.addProperty("optional", info.optional); if (info.defaultValue != null) { child.json.add("default", info.defaultValue); child.json.addProperty("default_source", "optional_field_decode_empty_map"); } if (info.optionalUnknown) child.unknown("optional_default_not_resolved"); else if (info.optional && info.defaultValue == null) child.json.addProperty("default_absent", true); n.fields.put(name, child); });
                // Keys reported by the map codec are compared with the collected fields; any key
                // without a field means fields were missed. Non-primitive keys become "" and are
                // dropped. With no fields and no keys, an object that fails to decode from {} is
                // opaque.
                try { List<String> keys = mapCodec.codec().keys(JsonOps.INSTANCE).map(e -> e.isJsonPrimitive() ? e.getAsString() : "").filter(s -> !s.isEmpty()).distinct().sorted().toList(); if (!n.fields.keySet().containsAll(keys)) n.unknown("unresolved_map_keys_or_dispatch"); if (n.fields.isEmpty() && !keys.isEmpty()) n.json.add("unresolved_keys", strings(keys)); if (n.fields.isEmpty() && keys.isEmpty() && !outer.parse(ops, new JsonObject()).isSuccess()) n.unknown("opaque_map_codec"); }
                catch (RuntimeException error) { n.unknown("map_keys_unavailable"); }
                transformed(n, outer, base); return n;
            }
            String primitive = primitive(base);
            // Numbers go to numeric; strings become an enum, then a registry or tag reference,
            // else a length check whose failure on a wrapped codec marks unknown; booleans check
            // for a flat mapping only when wrapped.
            if (primitive != null) { n.type(primitive); if (List.of("int", "long", "float", "double").contains(primitive)) numeric(n, outer, primitive); else if (primitive.equals("string")) { JsonArray enums = enumValues(outer); String registry = registry(outer); if (!enums.isEmpty()) { n.type("enum"); n.json.add("values", enums); } else if (registry != null) { boolean tag = containsClass(outer, "net.minecraft.tags.TagKey", 7); n.type(tag ? "tag" : "registry"); n.json.addProperty("registry", registry); if (tag) n.json.addProperty("prefix", safeParse(outer, new JsonPrimitive("#minecraft:schema_probe"), ops) ? "#" : ""); n.json.addProperty("validation", "registry_reference_checked_by_component_validate"); } else if (base != outer && !stringLength(n, outer)) n.unknown("string_mapping_constraints_not_exported"); } else if (outer != base) transformed(n, outer, base); return n; }
            // Fallback for codecs that reference a registry without matching any earlier case; an
            // inline-capable holder form is marked unknown.
            String registry = registry(outer); if (registry != null) { n.type("registry"); n.json.addProperty("registry", registry); if (outer.getClass().getName().contains("RegistryFileCodec") || Boolean.TRUE.equals(member(base, "allowInline"))) n.unknown("inline_holder_form_not_exported"); return n; }
            JsonArray enums = enumValues(outer); if (!enums.isEmpty()) { n.type("enum"); n.json.add("values", enums); return n; }
            // Anything left is an unrecognised wrapper and is exported as an unknown object.
            n.type("object"); n.unknown("unsupported_codec_wrapper"); return n;
        }

        /**
         * Needs a key codec with exactly one primitive key name; variant ids come from the
         * registry the key codec references, or else from enum arrays in its graph. Each id is fed
         * to the captured decoder function, which must yield a MapCodec for that variant.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        private boolean dispatch(Node n, KeyDispatchCodec<?, ?> dispatch, String path, int depth, Set<Object> ancestors) {
            Object keyCodec = member(dispatch, "keyCodec"); String registryId = registry(keyCodec);
            if (!(keyCodec instanceof MapCodec<?> key && member(dispatch, "decoder") instanceof Function decoder)) return false;
            List<JsonElement> keys = key.keys(JsonOps.INSTANCE).distinct().toList(); if (keys.size() != 1 || !keys.getFirst().isJsonPrimitive()) return false;
            String discriminator = keys.getFirst().getAsString(); TreeMap<String, Object> options = new TreeMap<>();
            // registryId is looked up in the root registry; if absent there, the enum scan is used
            // instead.
            Registry<?> registry = registryId == null ? null : BuiltInRegistries.REGISTRY.getValue(Identifier.parse(registryId));
            if (registry != null) registry.entrySet().forEach(e -> options.put(e.getKey().identifier().toString(), e.getValue()));
            else for (Object value : graph(keyCodec, 9)) if (value.getClass().isArray() && value.getClass().getComponentType().isEnum()) for (Object option : (Object[]) value) if (option instanceof StringRepresentable named) options.put(named.getSerializedName(), option);
            if (options.isEmpty()) return false;
            n.type("variants"); n.json.addProperty("discriminator", discriminator); if (registryId != null) n.json.addProperty("registry", registryId);
            // options is a TreeMap, so variants are exported in sorted id order; a failing or
            // non-MapCodec option marks the node unknown but the remaining options are still
            // tried.
            for (Map.Entry<String, Object> option : options.entrySet()) try { DataResult<?> result = (DataResult<?>) decoder.apply(option.getValue());
                if (!(result.result().orElse(null) instanceof MapCodec<?> branch)) { n.unknown("dispatch_variant_decoder_not_mapcodec"); continue; }
                // Variants share the dispatch node's path and ancestor set, so recursion through a
                // variant is still caught.
                Node variant = inspect(branch.codec(), path, depth + 1, ancestors); variant.json.addProperty("discriminator_value", option.getKey()); n.alternatives.add(variant);
            } catch (RuntimeException error) { n.unknown("dispatch_variant_decoder_failed"); }
            // Returns false when no variant could be inspected, which sends the caller to the
            // plain object path.
            return !n.alternatives.isEmpty();
        }

        /**
         * Marks unknown only when the codec is wrapped and its wrapper chain contains a
         * flatMap-style decoder, which can reject values the inner structure allows.
         */
        private void transformed(Node n, Codec<?> outer, Object base) {
            if (outer != base && hasFlatMapping(outer)) {
                n.unknown("outer_mapping_or_cross_field_constraint");
            }
        }

        /**
         * Ranges are chosen in priority order: fixed domains for UNSIGNED_BYTE and POSITIVE_FLOAT,
         * then a captured pair proven by boundary decoding, then a bare primitive with no range;
         * anything else is unknown.
         */
        private void numeric(Node n, Codec<?> codec, String kind) {
            JsonArray probes = new JsonArray();
            // Six JSON probes with results per value; 1e30 lies outside every int and long range.
            for (Number value : new Number[]{-1, 0, 1, 32768, Integer.MAX_VALUE, 1e30}) { JsonObject row = new JsonObject(); row.addProperty("value", value); row.addProperty("ok", safeParse(codec, new JsonPrimitive(value), ops)); probes.add(row); }
            n.json.add("probes", probes);
            // NaN and infinities are probed through NBT tags because JSON numbers cannot represent
            // them.
            if (kind.equals("float")) { n.json.addProperty("allow_nan", safeParse(codec, net.minecraft.nbt.FloatTag.valueOf(Float.NaN), nbtOps)); n.json.addProperty("allow_positive_infinity", safeParse(codec, net.minecraft.nbt.FloatTag.valueOf(Float.POSITIVE_INFINITY), nbtOps)); n.json.addProperty("allow_negative_infinity", safeParse(codec, net.minecraft.nbt.FloatTag.valueOf(Float.NEGATIVE_INFINITY), nbtOps)); }
            else if (kind.equals("double")) { n.json.addProperty("allow_nan", safeParse(codec, net.minecraft.nbt.DoubleTag.valueOf(Double.NaN), nbtOps)); n.json.addProperty("allow_positive_infinity", safeParse(codec, net.minecraft.nbt.DoubleTag.valueOf(Double.POSITIVE_INFINITY), nbtOps)); n.json.addProperty("allow_negative_infinity", safeParse(codec, net.minecraft.nbt.DoubleTag.valueOf(Double.NEGATIVE_INFINITY), nbtOps)); }
            Number[] range = rangeCapture(codec);
            if (codec == ExtraCodecs.UNSIGNED_BYTE) {
                n.json.addProperty("min", 0); n.json.addProperty("max", 255);
                n.json.addProperty("constraint_source", "official_unsigned_byte_value_domain_json_narrowing_allowed");
                n.json.addProperty("json_narrowing_allowed", true);
            } else if (codec == ExtraCodecs.POSITIVE_FLOAT) {
                n.json.addProperty("min", 0); n.json.addProperty("min_exclusive", true);
                n.json.addProperty("max", Float.MAX_VALUE);
                n.json.addProperty("constraint_source", "official_positive_float_boundary_decode");
            } else if (range != null && verifyRange(codec, range, ops)) {
                n.json.addProperty("min", range[0]); n.json.addProperty("max", range[1]); n.json.addProperty("constraint_source", "captured_numeric_validator_and_boundary_decode");
            } else if (unwrap(codec) == codec) {
                n.json.addProperty("constraint_source", "primitive_codec_no_explicit_range");
            } else {
                n.unknown("numeric_mapping_range_not_proven");
            }
            // Records whether a fractional JSON number such as 1.5 is accepted by an integer
            // codec.
            if (kind.equals("int") || kind.equals("long")) n.json.addProperty("fractional_json_accepted", safeParse(codec, new JsonPrimitive(1.5), ops));
        }

        /**
         * Length probes are always recorded; bounds are exported only when a captured pair decodes
         * at both edges and fails one step outside. E.g. bounds 1 and 16: "a" and 16 characters
         * decode, "" and 17 characters fail, so 1 and 16 are stored.
         */
        private boolean stringLength(Node n, Codec<?> codec) {
            JsonArray probes = new JsonArray();
            for (String input : new String[] {"", "a", "a".repeat(32768)}) {
                JsonObject row = new JsonObject(); row.addProperty("length", input.length());
                row.addProperty("ok", safeParse(codec, new JsonPrimitive(input), ops)); probes.add(row);
            }
            n.json.add("length_probes", probes);
            Number[] bounds = rangeCapture(codec);
            if (bounds == null) return false;
            int min = bounds[0].intValue(), max = bounds[1].intValue();
            // Rejects nonsensical pairs and caps max at 32768, so probe strings stay at most 32769
            // characters.
            if (min < 0 || max < min || max > 32768) return false;
            if (!safeParse(codec, new JsonPrimitive("a".repeat(min)), ops)
                    || !safeParse(codec, new JsonPrimitive("a".repeat(max)), ops)) return false;
            // The min > 0 guard avoids repeat(-1), which throws.
            if ((min > 0 && safeParse(codec, new JsonPrimitive("a".repeat(min - 1)), ops))
                    || safeParse(codec, new JsonPrimitive("a".repeat(max + 1)), ops)) return false;
            n.json.addProperty("min_length", min); n.json.addProperty("max_length", max);
            n.json.addProperty("constraint_source", "captured_string_length_validator_and_boundary_decode");
            return true;
        }

        /**
         * optionalUnknown is true when an optional field's default could be neither decoded nor
         * shown to be absent.
         */
        private record FieldInfo(Codec<?> codec, boolean optional, boolean optionalUnknown, JsonElement defaultValue) {}

        /**
         * Walks the map decoder graph to find field leaves; context tracks the nearest enclosing
         * MapDecoder other than an OptionalFieldCodec, which is used to decode defaults. seen and
         * the depth limit of 64 stop cycles.
         */
        private void collectFields(Object current, MapDecoder<?> context, Map<String, FieldInfo> out, Set<Object> seen, int depth) {
            if (current == null || depth > 64 || !seen.add(current)) return;
            // A lazy wrapper is followed through its supplier and replaces the current object.
            if (member(current, "wrapped") instanceof Supplier<?> supplier) { collectFields(supplier.get(), context, out, seen, depth + 1); return; }
            String name = current.getClass().getName();
            if (current instanceof MapDecoder<?> map && !(current instanceof OptionalFieldCodec<?>)) context = map;
            // FieldDecoder is matched by class name; its name and elementCodec fields give the
            // field name and value codec.
            if (current instanceof OptionalFieldCodec || name.equals("com.mojang.serialization.codecs.FieldDecoder")) {
                Object key = member(current, "name"); Object element = member(current, "elementCodec");
                if (key instanceof String field && element instanceof Codec<?> codec) {
                    boolean optional = current instanceof OptionalFieldCodec;
                    JsonElement def = null;
                boolean unresolved = optional;
                    // Resolve the default by decoding an empty map with the enclosing
                    // decoder, then with the field itself; otherwise it stays unknown.
                if (optional) {
                    // The enclosing decoder is preferred, so the decoded default is what the full
                    // record decoder produces for {}; with no context the field's own decoder is
                    // used.
                    MapDecoder<?> defaultContext = context == null ? (MapDecoder<?>) current : context;
                    try {
                        Optional<?> value = defaultContext.decode(ops,
                                JsonOps.INSTANCE.getMap(new JsonObject()).getOrThrow()).result();
                        if (value.isPresent()) {
                            Object unwrapped = value.get();
                            if (unwrapped instanceof Optional<?> option) unwrapped = option.orElse(null);
                            // An encoding failure throws inside this try, so unresolved stays true
                            // and the fallback below runs.
                            if (unwrapped != null) def = encode(codec, unwrapped, ops);
                            unresolved = false;
                        }
                    } catch (RuntimeException ignored) {}
                    // Fallback: decoding the field alone from {} and getting an empty Optional
                    // proves there is no default value.
                    if (unresolved) {
                        try {
                            Object absent = ((MapDecoder<?>) current).decode(ops,
                                    JsonOps.INSTANCE.getMap(new JsonObject()).getOrThrow()).getOrThrow();
                            if (absent instanceof Optional<?> option && option.isEmpty()) unresolved = false;
                        } catch (RuntimeException ignored) {}
                    }
                }
                    // putIfAbsent keeps the first definition found when the same field name
                    // appears twice.
                    out.putIfAbsent(field, new FieldInfo(codec, optional, unresolved, def));
                }
                return;
            }
            // For this either-codec only the second side is collected, with context reset to null.
            if (current instanceof EitherMapCodec && member(current, "first") == ExtraCodecs.STORED_GAME_PROFILE) { collectFields(member(current, "second"), null, out, seen, depth + 1); return; }
            if (current instanceof RecordCodecBuilder) { collectFields(member(current, "decoder"), context, out, seen, depth + 1); return; }
            if (!(current instanceof MapDecoder) && !(current instanceof Codec)) return;
            // Otherwise searches every member for nested builders or map decoders.
            for (Object value : members(current).values()) if (value instanceof RecordCodecBuilder || value instanceof MapDecoder) collectFields(value, context, out, seen, depth + 1);
        }
    }

    /**
     * Collects at most 32 diagnostics for input against the derived tree, using registry-aware
     * JSON ops.
     */
    public static JsonArray errors(Derived schema, JsonElement input, RegistryAccess access) {
        JsonArray errors = new JsonArray(); diagnose(schema.root, input, "$", access.createSerializationContext(JsonOps.INSTANCE), errors, 0); return errors;
    }

    /**
     * Reparses the input at this node; on failure it descends into the matching dispatch variant,
     * present or missing fields, list elements and map entries, and only if none of those added an
     * error reports the codec's own message at this path.
     */
    private static void diagnose(Node node, JsonElement input, String path, DynamicOps<JsonElement> ops, JsonArray errors, int depth) {
        if (errors.size() >= 32 || depth > MAX_DEPTH) return;
        DataResult<?> result;
        try { result = node.codec.parse(ops, input); } catch (RuntimeException error) { addError(errors, path, "codec_exception", error.toString()); return; }
        if (result.isSuccess()) return;
        int before = errors.size();
        if (node.json.has("discriminator") && input.isJsonObject()) {
            // The discriminator value is compared as a JSON element, e.g. {"type":"x"} descends
            // into the variant whose discriminator_value is "x".
            JsonElement selected = input.getAsJsonObject().get(node.json.get("discriminator").getAsString());
            for (Node variant : node.alternatives) if (selected != null && selected.equals(variant.json.get("discriminator_value"))) { diagnose(variant, input, path, ops, errors, depth + 1); break; }
        }
        // A missing field whose node is not optional is reported as "required" without reparsing.
        if (input.isJsonObject() && !node.fields.isEmpty()) for (Map.Entry<String, Node> entry : node.fields.entrySet()) { Node child = entry.getValue(); JsonElement value = input.getAsJsonObject().get(entry.getKey()); if (value != null) diagnose(child, value, propertyPath(path, entry.getKey()), ops, errors, depth + 1); else if (!child.json.get("optional").getAsBoolean()) addError(errors, propertyPath(path, entry.getKey()), "required", EditorI18n.tr("cadeditor.message.componentschema.cad81bac40")); }
        if (node.element != null && input.isJsonArray()) for (int i = 0; i < input.getAsJsonArray().size() && errors.size() < 32; i++) diagnose(node.element, input.getAsJsonArray().get(i), path + "[" + i + "]", ops, errors, depth + 1);
        // Each map key is checked as a JSON string against the key schema, and its value against
        // the element schema, both under the same child path.
        if (node.element != null && node.key != null && input.isJsonObject()) for (Map.Entry<String, JsonElement> entry : input.getAsJsonObject().entrySet()) { String childPath = propertyPath(path, entry.getKey()); diagnose(node.key, new JsonPrimitive(entry.getKey()), childPath, ops, errors, depth + 1); diagnose(node.element, entry.getValue(), childPath, ops, errors, depth + 1); }
        // Falls back to the node's own error when no child added one; a success result without an
        // error message uses the translated default text.
        if (before == errors.size()) addError(errors, path, "codec", result.error().map(DataResult.Error::message).orElse(EditorI18n.tr("cadeditor.message.componentschema.3a0e11f941")));
    }

    /**
     * Identifier-like keys are appended with a dot, others as a JSON-quoted index; e.g. "a b"
     * gives $["a b"] and "minecraft:damage" gives $["minecraft:damage"].
     */
    static String propertyPath(String parent, String key) {
        return key.matches("[A-Za-z_][A-Za-z_0-9]*")
                ? parent + "." + key : parent + "[" + new JsonPrimitive(key) + "]";
    }

    /**
     * inputs and labels are parallel arrays of 11 entries each and must be kept the same length
     * and order.
     */
    private static JsonArray runtimeInputProbes(Codec<?> codec, DynamicOps<JsonElement> ops) {
        JsonArray rows = new JsonArray();
        JsonElement[] inputs = {new JsonPrimitive(-1), new JsonPrimitive(0), new JsonPrimitive(1),
                new JsonPrimitive(32768), new JsonPrimitive(Integer.MAX_VALUE), new JsonPrimitive(1e30),
                new JsonPrimitive(""), new JsonPrimitive("x".repeat(32768)), new JsonArray(),
                array(new JsonPrimitive(1)), new JsonObject()};
        String[] labels = {"number:-1", "number:0", "number:1", "number:32768", "number:2147483647",
                "number:1e30", "empty_string", "string_length:32768", "empty_list", "list:[1]", "empty_object"};
        for (int index = 0; index < inputs.length; index++) {
            JsonObject row = new JsonObject(); row.addProperty("input", labels[index]);
            row.addProperty("ok", safeParse(codec, inputs[index], ops)); rows.add(row);
        }
        return rows;
    }

    /**
     * Drops errors once 32 are stored and cuts messages to 700 characters.
     */
    public static void addError(JsonArray errors, String path, String code, String message) {
        if (errors.size() >= 32) return;
        JsonObject error = new JsonObject(); error.addProperty("path", path); error.addProperty("code", code);
        error.addProperty("message", message.substring(0, Math.min(message.length(), 700)));
        errors.add(error);
    }

    /**
     * The raw Codec type lets any value be passed; getOrThrow throws on failure, so each caller
     * wraps this in a try.
     */
    private static JsonElement encode(Codec codec, Object value, DynamicOps<JsonElement> ops) { return (JsonElement) codec.encodeStart(ops, value).getOrThrow(); }
    /**
     * Compares by reference, so distinct codec objects that are equal by equals stay separate, and
     * codec equals or hashCode is never called.
     */
    private static Set<Object> identitySet() { return Collections.newSetFromMap(new IdentityHashMap<>()); }
    private static JsonArray strings(Collection<String> values) { JsonArray out = new JsonArray(); values.forEach(out::add); return out; }
    private static JsonArray array(JsonElement value) { JsonArray array = new JsonArray(); array.add(value); return array; }

    /**
     * Returns null when no instance field has that name or it could not be read.
     */
    private static Object member(Object object, String name) { return members(object).get(name); }
    /**
     * Reads all instance fields from the class up through its superclasses; putIfAbsent lets a
     * subclass field shadow a same-named superclass field. Static fields and "compressors" are
     * skipped, and fields that cannot be made accessible are silently left out.
     */
    private static Map<String, Object> members(Object object) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>(); if (object == null) return out;
        for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) for (Field f : c.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || f.getName().equals("compressors")) continue;
            try { if (f.trySetAccessible()) out.putIfAbsent(f.getName(), f.get(object)); } catch (ReflectiveOperationException | RuntimeException ignored) {}
        }
        return out;
    }

    /**
     * Peels lazy suppliers and captured fields val$codec, val$normal, val$decoder and this$0, in
     * that priority order, until reaching Identifier or a color codec, a structural codec, or an
     * object with none of those fields; seen stops cycles.
     */
    private static Object unwrap(Object codec) {
        Set<Object> seen = identitySet(); Object value = codec;
        while (seen.add(value)) {
            if (value == Identifier.CODEC || value == ExtraCodecs.RGB_COLOR_CODEC || value == ExtraCodecs.ARGB_COLOR_CODEC) return value;
            if (member(value, "wrapped") instanceof Supplier<?> supplier && supplier.get() instanceof Codec<?> wrapped) { value = wrapped; continue; }
            if (value instanceof ListCodec || value instanceof UnboundedMapCodec || value instanceof EitherCodec || value instanceof MapCodec.MapCodecCodec) return value;
            Map<String, Object> fields = members(value); Object next = fields.get("val$codec");
            if (next == null) next = fields.get("val$normal"); if (next == null) next = fields.get("val$decoder"); if (next == null) next = fields.get("this$0");
            if (next instanceof Codec || next instanceof Decoder) value = next; else return value;
        }
        return value;
    }

    /**
     * Short and byte codecs are reported as "int"; any other codec returns null.
     */
    private static String primitive(Object codec) {
        if (codec == Codec.INT || codec == Codec.SHORT || codec == Codec.BYTE) return "int";
        if (codec == Codec.LONG) return "long"; if (codec == Codec.FLOAT) return "float";
        if (codec == Codec.DOUBLE) return "double"; if (codec == Codec.BOOL) return "bool";
        if (codec == Codec.STRING) return "string"; return null;
    }

    /**
     * Reflective walk limited both by depth and to 256 collected objects.
     */
    private static List<Object> graph(Object root, int depth) { ArrayList<Object> out = new ArrayList<>(); walk(root, depth, identitySet(), out); return out; }
    /**
     * Every visited object is collected, but only serialization, lambda, util, resources and
     * registry-codec classes are descended into; registries, keys, enums and arrays are leaves.
     * The listed field names are skipped unless they hold a codec or decoder.
     */
    private static void walk(Object object, int depth, Set<Object> seen, List<Object> out) {
        if (object == null || depth < 0 || out.size() >= 256 || !seen.add(object)) return; out.add(object);
        String name = object.getClass().getName();
        if (object instanceof Registry || object instanceof ResourceKey || object instanceof Enum || object.getClass().isArray()) return;
        if (name.startsWith("com.mojang.serialization.") || name.contains("$$Lambda") || name.startsWith("net.minecraft.util.") || name.startsWith("net.minecraft.resources.") || name.startsWith("net.minecraft.core.registries.codec.")) {
            for (Map.Entry<String, Object> entry : members(object).entrySet()) if (List.of("val$name", "val$encoder", "cache", "this$0").contains(entry.getKey()) && !(entry.getValue() instanceof Codec) && !(entry.getValue() instanceof Decoder)) continue; else walk(entry.getValue(), depth - 1, seen, out);
        }
    }
    /**
     * Searches the bounded graph for any object whose class name starts with prefix.
     */
    private static boolean containsClass(Object codec, String prefix, int depth) { return graph(codec, depth).stream().anyMatch(o -> o.getClass().getName().startsWith(prefix)); }
    /**
     * Follows the same captured-field chain as unwrap but without suppliers; true if a Decoder$1
     * instance appears before any structural codec is reached.
     */
    private static boolean hasFlatMapping(Object codec) {
        Set<Object> seen = identitySet(); Object value = codec;
        while (value != null && seen.add(value)) {
            if (value instanceof ListCodec || value instanceof UnboundedMapCodec || value instanceof EitherCodec || value instanceof MapCodec.MapCodecCodec) return false;
            if (value.getClass().getName().equals("com.mojang.serialization.Decoder$1")) return true;
            Map<String, Object> fields = members(value); Object next = fields.get("val$codec"); if (next == null) next = fields.get("val$normal"); if (next == null) next = fields.get("val$decoder"); if (next == null) next = fields.get("this$0"); value = next instanceof Codec || next instanceof Decoder ? next : null;
        }
        return false;
    }
    /**
     * Returns the id of the first Registry, or the first ResourceKey in the root registry, in walk
     * order; null if none is found within 12 levels.
     */
    private static String registry(Object codec) {
        for (Object value : graph(codec, 12)) {
            if (value instanceof Registry<?> registry) return registry.key().identifier().toString();
            if (value instanceof ResourceKey<?> key && key.registry().equals(Identifier.withDefaultNamespace("root"))) return key.identifier().toString();
        }
        return null;
    }
    /**
     * Keeps only serialized names the codec itself accepts, sorted, so enum constants the codec
     * rejects are not offered.
     */
    private static JsonArray enumValues(Codec<?> codec) {
        TreeMap<String, JsonElement> values = new TreeMap<>();
        for (Object value : graph(codec, 7)) if (value.getClass().isArray() && value.getClass().getComponentType().isEnum())
            for (Object option : (Object[]) value) if (option instanceof StringRepresentable representable) { String id = representable.getSerializedName(); if (safeParse(codec, new JsonPrimitive(id), JsonOps.INSTANCE)) values.put(id, new JsonPrimitive(id)); }
        JsonArray out = new JsonArray(); values.values().forEach(out::add); return out;
    }
    /**
     * Picks the first captured lambda with exactly two numeric fields in ascending order;
     * verifyRange or stringLength must still confirm the pair by decoding.
     */
    private static Number[] rangeCapture(Codec<?> codec) {
        for (Object value : graph(codec, 7)) {
            String name = value.getClass().getName();
            if (!name.startsWith("com.mojang.serialization.Codec$$Lambda") && !name.startsWith("net.minecraft.util.ExtraCodecs$$Lambda")) continue;
            List<Number> numbers = members(value).values().stream().filter(Number.class::isInstance).map(Number.class::cast).toList();
            if (numbers.size() == 2 && numbers.get(0).doubleValue() <= numbers.get(1).doubleValue()) return new Number[] {numbers.get(0), numbers.get(1)};
        }
        return null;
    }
    /**
     * E.g. for a pair of 0 and 100: 0 and 100 must decode and -1 and 101 must fail; the outside
     * checks are skipped for bounds of magnitude 1e9 or more.
     */
    private static boolean verifyRange(Codec<?> codec, Number[] range, DynamicOps<JsonElement> ops) {
        if (!safeParse(codec, new JsonPrimitive(range[0]), ops) || !safeParse(codec, new JsonPrimitive(range[1]), ops)) return false;
        double low = range[0].doubleValue(), high = range[1].doubleValue();
        if (Math.abs(low) < 1e9 && safeParse(codec, new JsonPrimitive(low - 1), ops)) return false;
        if (Math.abs(high) < 1e9 && safeParse(codec, new JsonPrimitive(high + 1), ops)) return false;
        return true;
    }
    /**
     * An exception during parsing counts as rejection, so probes never abort inspection.
     */
    private static <T> boolean safeParse(Codec<?> codec, T input, DynamicOps<T> ops) { try { return codec.parse(ops, input).isSuccess(); } catch (RuntimeException error) { return false; } }
}
