/*
 * Answers one code-completion request by walking a JSON schema tree along the request path and
 * collecting the tokens that may come next. resolve picks a start node (a built-in stack schema or
 * one component's schema), steps through each path segment with descend, and hands the surviving
 * nodes to keys or values. Unions, holders and recursive refs are flattened by expand and
 * dereference at every step, so callers see plain alternatives. Candidates filters rows by the
 * caret prefix, ranks, de-duplicates and caps them, and its output becomes the "items" array of
 * the result. Each resolver keeps its own per-component cache of schemas and their path indexes.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.item.Item;

/**
 * Resolves one code-completion interaction against the schema tree.
 *
 * <p>Answers a request with the valid next tokens at a cursor — object keys, enum values, registry ids, tags and
 * booleans — drawn from the running registries, with localized display names where the language has them.
 */
final class CodeAssistResolver {

    /** Hard cap on returned rows. */
    static final int MAX_ITEMS = 200;

    /** Longest request path honored. */
    static final int MAX_PATH = 24;

    /** Maximum distinct nodes a path walk keeps alive at once, bounding fan-out through unions. */
    private static final int MAX_BRANCHES = 12;

    /**
     * Live registries, searched by registry() before the static built-in registry.
     */
    private final RegistryAccess access;
    /**
     * Memoized lookup from canonical component id to its Scope; scope() turns any RuntimeException
     * it throws into null.
     */
    private final Function<String, Scope> scopes;

    /**
     * A parsed code-assist request. {@code siblings} and the container's keys are never re-offered, {@code prefix} is the
     * caret fragment, and {@code values} are sibling scalars used to narrow data-driven discriminator variants.
     */
    record Request(
            String root,
            String component,
            String item,
            List<String> path,
            boolean keyMode,
            String prefix,
            Set<String> siblings,
            Map<String, String> values,
            int limit
    ) {
    }

    /** Resolves a component id to its root schema. */
    interface Schemas {
        /**
         * Exceptions thrown here reach scope(), which treats the component as unknown and offers
         * nothing below it.
         */
        JsonObject root(String component);
    }

    /** A component's schema plus a path index, so recursive refs resolve to the node they point at. */
    private record Scope(JsonObject root, Map<String, JsonObject> byPath) {
    }

    /**
     * One live stack position: the schema node reached, and the {@link Scope} its refs resolve against. The scope is
     * carried with the node because paths are scope-relative — resolving a recursive ref against another scope would
     * mis-type nested structures.
     */
    private record At(JsonObject node, Scope scope) {
    }

    /**
     * The cache is created per instance and captured by the lambda, so two resolvers never share
     * derived schemas.
     */
    CodeAssistResolver(RegistryAccess access, Schemas schemas) {
        this.access = access;
        Map<String, Scope> cache = new HashMap<>();
        // computeIfAbsent records no mapping when the function throws, so a component that failed
        // to derive is tried again on the next lookup.
        this.scopes = component -> cache.computeIfAbsent(component, id -> {
            JsonObject root = schemas.root(id);
            Map<String, JsonObject> index = new HashMap<>();
            indexPaths(root, index, 0);
            return new Scope(root, index);
        });
    }

    /** Production wiring: every lookup derives the component's schema on demand. */
    static Schemas derived(RegistryAccess access) {
        // Derives and serializes the whole schema on every call; the constructor's cache limits
        // this to once per component per resolver.
        return component -> ComponentSchema.derive(component, access).root().toJson();
    }

    /**
     * Narrows a set of live nodes one path segment at a time, then gathers key or value candidates
     * from every node that is left. For example, path ["enchantments", "[]"] in value mode
     * descends into the field, then the list element, and offers values for that element type.
     */
    JsonObject resolve(Request request) {
        Candidates out = new Candidates(request);

        // Null when the root is neither "stack" nor a component whose schema can be derived.
        At start = start(request);
        // `where` tells the client what the cursor is awaiting.
        String where = request.root();
        if (start != null) {
            List<At> nodes = List.of(start);
            List<String> path = request.path();
            // The walk stops as soon as no node survives; the result then has no items and keeps
            // the bare root as "where".
            for (int i = 0; i < path.size() && !nodes.isEmpty(); i++) {
                boolean container = request.keyMode() ? i == path.size() : i == path.size() - 1;
                // Sibling values narrow discriminated variants only on the step flagged as
                // container; every other step gets an empty map, so variants() keeps all variants
                // there.
                nodes = descend(nodes, path.get(i), container ? request.values() : Map.of());
            }
            // Several nodes may offer the same value; Candidates keeps the first row for each
            // value.
            for (At at : nodes) {
                if (request.keyMode()) {
                    keys(at, request, out);
                } else {
                    values(at, out);
                }
            }
            if (!nodes.isEmpty()) {
                where = where + ":" + type(nodes.getFirst().node());
            }
        } else if (!request.keyMode()) {
            // With no schema to walk, a value position still gets true/false as a fallback; key
            // mode gets nothing.
            booleans(out);
        }

        JsonObject result = new JsonObject();
        result.add("items", out.json());
        // False when rows were dropped by either the 4096-row cap or the request limit.
        result.addProperty("complete", !out.truncated);
        result.addProperty("where", where);
        return result;
    }

    // -- walking ---------------------------------------------------------------------------------------------

    /** The root node of a request: a stack document (id, count, components) or a single component's schema. */
    private At start(Request request) {
        // The stack document is built by hand: a required item id, an optional int count and an
        // optional component patch. Its scope index is empty because it holds no recursive refs.
        if ("stack".equals(request.root())) {
            JsonObject root = node("object");
            JsonArray fields = new JsonArray();
            JsonObject id = node("registry");
            id.addProperty("name", "id");
            id.addProperty("registry", "minecraft:item");
            fields.add(id);
            JsonObject count = node("int");
            count.addProperty("name", "count");
            count.addProperty("optional", true);
            fields.add(count);
            JsonObject components = node("component_patch");
            components.addProperty("name", "components");
            components.addProperty("optional", true);
            fields.add(components);
            root.add("fields", fields);
            return new At(root, new Scope(root, Map.of()));
        }
        if ("component".equals(request.root()) && request.component() != null) {
            // Canonicalizing first makes "damage" and "minecraft:damage" share one cache entry.
            Scope scope = scope(canonical(request.component()));
            return scope == null ? null : new At(scope.root(), scope);
        }
        return null;
    }

    /** A component's cached scope, or null when its schema cannot be derived. */
    private Scope scope(String component) {
        try {
            return scopes.apply(component);
        } catch (RuntimeException unknown) {
            return null;
        }
    }

    private static JsonObject node(String type) {
        JsonObject node = new JsonObject();
        node.addProperty("type", type);
        return node;
    }

    /** Indexes every node carrying a {@code path}, recursing into fields, alternatives, variants, elements and keys. */
    private static void indexPaths(JsonElement element, Map<String, JsonObject> index, int depth) {
        // Non-object elements are skipped, and recursion stops past depth 40 to bound very deep
        // schemas.
        if (!(element instanceof JsonObject node) || depth > 40) {
            return;
        }
        String path = text(node, "path");
        if (path != null) {
            // The first node met depth-first (fields, alternatives, variants, then element, then
            // key) keeps a given path.
            index.putIfAbsent(path, node);
        }
        for (String child : List.of("fields", "alternatives", "variants")) {
            if (node.get(child) instanceof JsonArray array) {
                array.forEach(e -> indexPaths(e, index, depth + 1));
            }
        }
        indexPaths(node.get("element"), index, depth + 1);
        indexPaths(node.get("key"), index, depth + 1);
    }

    /**
     * Moves every node one segment deeper and returns at most MAX_BRANCHES nodes. Object-like
     * nodes follow a named field, lists take "[]" to their element, maps take any other segment to
     * their value schema, and a component patch opens the named component's own scope.
     */
    private List<At> descend(List<At> from, String segment, Map<String, String> values) {
        List<At> out = new ArrayList<>();
        for (At start : from) {
            for (At at : expand(start)) {
                // The check runs before each addition, so reaching the cap returns early and skips
                // the remaining nodes.
                if (out.size() >= MAX_BRANCHES) {
                    return out;
                }
                JsonObject node = at.node();
                switch (type(node)) {
                    case "object", "typed_data" -> {
                        JsonObject field = field(node, segment);
                        if (field != null) {
                            out.add(new At(field, at.scope()));
                        }
                    }
                    case "variants" -> {
                        String discriminator = text(node, "discriminator");
                        if (segment.equals(discriminator)) {
                            // The discriminator key is never a descendable object; treat a step into it as its enum.
                            out.add(new At(discriminatorNode(node), at.scope()));
                        } else {
                            // Without a typed discriminator every variant is searched, so a field
                            // name shared by several variants yields several nodes.
                            for (JsonObject variant : variants(node, values)) {
                                JsonObject field = field(variant, segment);
                                if (field != null) {
                                    out.add(new At(field, at.scope()));
                                }
                            }
                        }
                    }
                    case "list" -> {
                        if (segment.equals("[]") && node.get("element") instanceof JsonObject element) {
                            out.add(new At(element, at.scope()));
                        }
                    }
                    case "map" -> {
                        // Any segment other than "[]" is a concrete map key, and every key leads
                        // to the same value schema.
                        if (!segment.equals("[]") && node.get("element") instanceof JsonObject element) {
                            out.add(new At(element, at.scope()));
                        }
                    }
                    case "component_patch" -> {
                        // A component id descends into that component's schema; removal segments do not.
                        if (!segment.equals("[]") && !segment.startsWith("!")) {
                            Scope scope = scope(canonical(segment));
                            if (scope != null) {
                                // The new node carries the component's own scope, so recursive
                                // refs inside it resolve against that component's index.
                                out.add(new At(scope.root(), scope));
                            }
                        }
                    }
                    default -> {
                    }
                }
            }
        }
        return out;
    }

    /** Expands holder/recursive unions so callers walk the underlying alternatives as one flat set. */
    private List<At> expand(At at) {
        List<At> out = new ArrayList<>();
        expand(at, out, 0);
        return out;
    }

    private void expand(At at, List<At> out, int depth) {
        // Refs are resolved before the type check so a ref to a union is flattened like the union
        // itself; an unresolvable ref ends this branch.
        at = dereference(at);
        // Depth past 6 or a full output list stops the expansion, so union chains and wide unions
        // stay bounded.
        if (at == null || depth > 6 || out.size() >= MAX_BRANCHES) {
            return;
        }
        String type = type(at.node());
        JsonArray alternatives = at.node().get("alternatives") instanceof JsonArray a ? a : null;
        // A union is never a position of its own; only its alternatives are kept.
        if (type.equals("union") && alternatives != null) {
            for (JsonElement e : alternatives) {
                if (e instanceof JsonObject alt) {
                    expand(new At(alt, at.scope()), out, depth + 1);
                }
            }
            return;
        }
        // A holder is kept as itself (ids from its registry) and, when it has alternatives, each
        // of them is expanded after it.
        out.add(at);
        if (type.equals("holder") && alternatives != null) {
            for (JsonElement e : alternatives) {
                if (e instanceof JsonObject alt) {
                    expand(new At(alt, at.scope()), out, depth + 1);
                }
            }
        }
    }

    /**
     * Follows recursive_ref chains through the scope's path index. A missing ref_path, an
     * unindexed target or more than 8 hops gives null.
     */
    private static At dereference(At at) {
        int guard = 0;
        while (at != null && type(at.node()).equals("recursive_ref")) {
            String ref = text(at.node(), "ref_path");
            JsonObject target = ref == null || guard > 8 ? null : at.scope().byPath().get(ref);
            at = target == null ? null : new At(target, at.scope());
            guard++;
        }
        return at;
    }

    /**
     * Linear scan; the first field whose name matches wins, and a node without a fields array
     * gives null.
     */
    private static JsonObject field(JsonObject node, String name) {
        if (!(node.get("fields") instanceof JsonArray fields)) {
            return null;
        }
        for (JsonElement e : fields) {
            if (e instanceof JsonObject f && name.equals(text(f, "name"))) {
                return f;
            }
        }
        return null;
    }

    /** The variants a tagged union plausibly is, given discriminators already typed. */
    private static List<JsonObject> variants(JsonObject node, Map<String, String> values) {
        List<JsonObject> all = new ArrayList<>();
        if (node.get("variants") instanceof JsonArray array) {
            array.forEach(e -> {
                if (e instanceof JsonObject variant) {
                    all.add(variant);
                }
            });
        }
        String discriminator = text(node, "discriminator");
        String chosen = discriminator == null ? null : values.get(discriminator);
        if (chosen == null) {
            return all;
        }
        String wanted = canonical(chosen);
        for (JsonObject variant : all) {
            String value = text(variant, "discriminator_value");
            // Either a raw match or a match after canonicalizing both sides selects the variant.
            if (value != null && (value.equals(chosen) || canonical(value).equals(wanted))) {
                return List.of(variant);
            }
        }
        return all;
    }

    /**
     * Builds a synthetic enum of every declared discriminator_value, so stepping onto the
     * discriminator key offers those values.
     */
    private static JsonObject discriminatorNode(JsonObject variants) {
        JsonObject node = node("enum");
        JsonArray values = new JsonArray();
        if (variants.get("variants") instanceof JsonArray array) {
            for (JsonElement e : array) {
                if (e instanceof JsonObject v && text(v, "discriminator_value") != null) {
                    values.add(text(v, "discriminator_value"));
                }
            }
        }
        node.add("values", values);
        return node;
    }

    // -- key and value candidates ----------------------------------------------------------------------------

    private void keys(At start, Request request, Candidates out) {
        for (At at : expand(start)) {
            JsonObject node = at.node();
            switch (type(node)) {
                case "object", "typed_data" -> fields(node, request, out);
                case "variants" -> {
                    String discriminator = text(node, "discriminator");
                    // The discriminator key is offered unless already typed, with an empty-string
                    // template since its value is a string.
                    if (discriminator != null && !request.siblings().contains(discriminator)) {
                        out.add(discriminator, "key", null, "\"\"", false, false, 0);
                    }
                    for (JsonObject variant : variants(node, request.values())) {
                        fields(variant, request, out);
                    }
                }
                case "map" -> {
                    if (node.get("key") instanceof JsonObject key) {
                        // The template comes from the map's value type, so every offered key
                        // splices the same skeleton.
                        String template = template(node.get("element") instanceof JsonObject e ? e : null, at.scope());
                        for (At k : expand(new At(key, at.scope()))) {
                            mapKeys(k.node(), template, request, out);
                        }
                    }
                }
                case "component_patch" -> components(request, out);
                default -> {
                }
            }
        }
    }

    private void fields(JsonObject node, Request request, Candidates out) {
        if (!(node.get("fields") instanceof JsonArray fields)) {
            return;
        }
        int order = 0;
        for (JsonElement e : fields) {
            if (!(e instanceof JsonObject f)) {
                continue;
            }
            String name = text(f, "name");
            if (name == null || request.siblings().contains(name)) {
                continue;
            }
            // A missing "optional" counts as required. For example, fields a (required), b
            // (optional), c (required) get orders 0, 1001 and 2, so a and c sort before b.
            boolean optional = f.has("optional") && f.get("optional").getAsBoolean();
            // Required fields first, in schema order; optional ones, still schema order, after.
            out.add(name, "key", null, template(f, null), optional, false, (optional ? 1000 : 0) + order++);
        }
    }

    private void mapKeys(JsonObject key, String template, Request request, Candidates out) {
        switch (type(key)) {
            // Registry-backed map keys are the registry's ids, minus any already used as sibling
            // keys.
            case "registry", "holder" -> ids(text(key, "registry"), "key", template, request.siblings(), out);
            case "enum" -> {
                if (key.get("values") instanceof JsonArray values) {
                    for (JsonElement v : values) {
                        if (!request.siblings().contains(v.getAsString())) {
                            out.add(v.getAsString(), "key", null, template, false, false, 0);
                        }
                    }
                }
            }
            default -> {
            }
        }
    }

    /**
     * Persistent components not yet present in the patch, or their removals when the prefix starts with {@code !}.
     * Defaults of the edited item rank first.
     */
    private void components(Request request, Candidates out) {
        // A leading "!" in the caret prefix switches from adding components to offering their
        // removals.
        boolean removal = out.prefix.startsWith("!");
        Set<String> defaults = itemDefaults(request.item());
        Set<String> present = new HashSet<>();
        for (String sibling : request.siblings()) {
            // Siblings are normalized, so "!minecraft:damage" and "damage" both mark
            // minecraft:damage as present.
            present.add(canonical(sibling.startsWith("!") ? sibling.substring(1) : sibling));
        }
        for (String id : ComponentSchema.persistentIds()) {
            if (present.contains(id)) {
                continue;
            }
            boolean isDefault = defaults.contains(id);
            if (removal) {
                // Removals of the item's own default components get order 0 and others 500, on top
                // of the default-first sort.
                out.add("!" + id, "removal", null, "{}", false, isDefault, isDefault ? 0 : 500);
            } else {
                out.add(id, "component", null, null, false, isDefault, 0);
            }
        }
    }

    /**
     * Ids of the components the item carries by default; empty when no item is given, the id does
     * not parse, or the item is not registered.
     */
    private Set<String> itemDefaults(String item) {
        Set<String> out = new HashSet<>();
        Identifier id = item == null ? null : Identifier.tryParse(canonical(item));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            return out;
        }
        for (DataComponentType<?> type : BuiltInRegistries.ITEM.getValue(id).components().keySet()) {
            Identifier key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            if (key != null) {
                out.add(key.toString());
            }
        }
        return out;
    }

    /**
     * Collects value candidates from each flattened node; only registry, holder, tag, holder_set,
     * enum and bool nodes yield any.
     */
    private void values(At start, Candidates out) {
        for (At at : expand(start)) {
            JsonObject node = at.node();
            switch (type(node)) {
                case "registry", "holder" -> ids(text(node, "registry"), "id", null, Set.of(), out);
                // Tags get a "#" only when the schema node declares that prefix.
                case "tag" -> tags(text(node, "registry"), "#".equals(text(node, "prefix")), out);
                // A holder set accepts either form, so "#"-prefixed tags and plain ids are both
                // offered.
                case "holder_set" -> {
                    tags(text(node, "registry"), true, out);
                    ids(text(node, "registry"), "id", null, Set.of(), out);
                }
                case "enum" -> {
                    if (node.get("values") instanceof JsonArray values) {
                        for (JsonElement v : values) {
                            out.add(v.getAsString(), "enum", null, null, false, false, 0);
                        }
                    }
                }
                case "bool" -> booleans(out);
                default -> {
                }
            }
        }
    }

    /**
     * Orders 0 and 1 keep true ahead of false when both match equally.
     */
    private static void booleans(Candidates out) {
        out.add("true", "bool", null, null, false, false, 0);
        out.add("false", "bool", null, null, false, false, 1);
    }

    /**
     * Offers every id of a registry; vanilla ids get order 0 and other namespaces 1, so vanilla
     * sorts first within a match rank.
     */
    private void ids(String registryId, String kind, String template, Set<String> exclude, Candidates out) {
        Registry<?> registry = registry(registryId);
        if (registry == null) {
            return;
        }
        String labelKind = labelKind(registryId);
        for (Identifier id : registry.keySet()) {
            String value = id.toString();
            // A bare path in exclude only hides the vanilla id: with exclude {"stone"},
            // minecraft:stone is skipped but other:stone is still offered.
            if (exclude.contains(value) || exclude.contains(id.getPath()) && id.getNamespace().equals("minecraft")) {
                continue;
            }
            // Filtering here skips building a label supplier for ids the prefix rules out.
            int rank = out.rank(value);
            if (rank < 0) {
                continue;
            }
            // The label is a supplier, so language lookups run only in json() and only for rows
            // that make the cut.
            out.add(value, kind, labelKind == null ? null : () -> label(labelKind, id), template,
                    false, false, id.getNamespace().equals("minecraft") ? 0 : 1);
        }
    }

    private void tags(String registryId, boolean hash, Candidates out) {
        Registry<?> registry = registry(registryId);
        if (registry == null) {
            return;
        }
        registry.getTags().forEach(tag -> {
            String value = (hash ? "#" : "") + tag.key().location();
            if (out.rank(value) >= 0) {
                // Order 2 places tags after ids that have the same match rank.
                out.add(value, "tag", null, null, false, false, 2);
            }
        });
    }

    /**
     * Null for a null or unparseable id, and null when neither the live registries nor the static
     * registry list has it.
     */
    private Registry<?> registry(String id) {
        Identifier key = id == null ? null : Identifier.tryParse(id);
        if (key == null) {
            return null;
        }
        // Prefer the live entry: it carries data-driven registries (enchantment, biome) the static one lacks.
        for (RegistryAccess.RegistryEntry<?> entry
                : (Iterable<RegistryAccess.RegistryEntry<?>>) access.registries()::iterator) {
            if (entry.key().identifier().equals(key)) {
                return entry.value();
            }
        }
        return BuiltInRegistries.REGISTRY.getValue(key);
    }

    /** The language namespace whose entries label ids of {@code registry}; blocks are the item-kind fallback. */
    private static String labelKind(String registry) {
        if (registry == null) {
            return null;
        }
        return switch (registry) {
            case "minecraft:item" -> "item";
            case "minecraft:block" -> "block";
            case "minecraft:entity_type" -> "entity";
            case "minecraft:mob_effect" -> "effect";
            case "minecraft:enchantment" -> "enchantment";
            case "minecraft:biome" -> "biome";
            default -> null;
        };
    }

    /**
     * The localized display name of one id, or null when the language has none.
     *
     * <p>{@code Language.getOrDefault} falls back to the raw key, so "has" is checked first.
     */
    private static String label(String kind, Identifier id) {
        // Tries three keys in turn: the item's own description id, then the kind-prefixed id key,
        // then for items the block key.
        Language language = Language.getInstance();
        if (kind.equals("item") && BuiltInRegistries.ITEM.containsKey(id)) {
            String key = BuiltInRegistries.ITEM.getValue(id).getDescriptionId();
            if (language.has(key)) {
                return language.getOrDefault(key);
            }
        }
        String key = Util.makeDescriptionId(kind, id);
        if (language.has(key)) {
            return language.getOrDefault(key);
        }
        // Many item ids are named after their block twin; try the block namespace.
        if (kind.equals("item")) {
            key = Util.makeDescriptionId("block", id);
            if (language.has(key)) {
                return language.getOrDefault(key);
            }
        }
        return null;
    }

    /** A ready-to-splice JSON template for one key, chosen from its schema type. */
    private String template(JsonObject node, Scope scope) {
        if (node == null) {
            return null;
        }
        // Without a scope a throwaway one with an empty index is used, so a recursive ref resolves
        // to null and gets no template.
        At at = dereference(new At(node, scope == null ? new Scope(node, Map.of()) : scope));
        if (at == null) {
            return null;
        }
        JsonObject schema = at.node();
        return switch (type(schema)) {
            case "object", "typed_data", "variants", "nbt", "component_patch", "map", "unit" -> "{}";
            case "list" -> "[]";
            case "string", "registry", "tag", "enum", "identifier", "resource_path", "holder" -> "\"\"";
            default -> null;
        };
    }

    // -- helpers ---------------------------------------------------------------------------------------------

    static String canonical(String id) {
        if (id == null) {
            return "";
        }
        String s = id.trim();
        if (s.startsWith("!")) {
            s = s.substring(1);
        }
        return s.indexOf(':') < 0 && !s.isEmpty() ? "minecraft:" + s : s;
    }

    /**
     * A missing type gives "", which falls into every switch's default branch.
     */
    private static String type(JsonObject node) {
        String t = text(node, "type");
        return t == null ? "" : t;
    }

    /**
     * Null when the node or member is missing or the member is not a primitive.
     */
    private static String text(JsonObject node, String name) {
        JsonElement e = node == null ? null : node.get(name);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    /** Collects candidates, prefix-filters them and emits them ranked, capped and de-duplicated. */
    private static final class Candidates {
        /**
         * The raw caret fragment, kept with any "!" so components() can detect removal mode.
         */
        final String prefix;
        /**
         * Lowercased prefix with leading "!" and "#" removed, so "#Minecraft:Log" matches tag
         * values case-insensitively.
         */
        private final String needle;
        /**
         * Clamped to 1..MAX_ITEMS: a limit of 0 becomes 1 and 500 becomes 200.
         */
        private final int limit;
        private record Row(String value, String kind, Supplier<String> label, String template,
                           boolean optional, boolean isDefault, int rank, int order) {
        }
        /**
         * Keyed by value in insertion order, so the first add of a value wins and later duplicates
         * are dropped.
         */
        private final Map<String, Row> rows = new LinkedHashMap<>();
        boolean truncated;

        Candidates(Request request) {
            this.prefix = request.prefix() == null ? "" : request.prefix();
            String p = prefix.toLowerCase(Locale.ROOT);
            while (p.startsWith("!") || p.startsWith("#")) {
                p = p.substring(1);
            }
            this.needle = p;
            this.limit = Math.max(1, Math.min(MAX_ITEMS, request.limit()));
        }

        /** 0 = prefix match, 1 = substring match, -1 = filtered out. */
        int rank(String value) {
            // An empty prefix matches everything at rank 0.
            if (needle.isEmpty()) {
                return 0;
            }
            String v = value.toLowerCase(Locale.ROOT);
            while (v.startsWith("!") || v.startsWith("#")) {
                v = v.substring(1);
            }
            if (v.startsWith(needle)) {
                return 0;
            }
            // "stone_s" should complete minecraft:stone_slab as well as minecraft:stone_stairs.
            int colon = v.indexOf(':');
            // With needle "stone_s", minecraft:stone_slab ranks 0 here,
            // minecraft:polished_stone_slab ranks 1 as a substring, and minecraft:dirt gives -1. A
            // needle that contains a colon must match from the start of the value.
            if (colon >= 0 && needle.indexOf(':') < 0 && v.startsWith(needle, colon + 1)) {
                return 0;
            }
            return v.contains(needle) ? 1 : -1;
        }

        void add(String value, String kind, Supplier<String> label, String template,
                 boolean optional, boolean isDefault, int order) {
            int match = rank(value);
            if (match < 0 || rows.containsKey(value)) {
                return;
            }
            // Stops collecting past 4096 rows so huge registries stay bounded; the result is then
            // marked incomplete.
            if (rows.size() >= 4096) {
                truncated = true;
                return;
            }
            rows.put(value, new Row(value, kind, label, template, optional, isDefault, match, order));
        }

        /**
         * Sorts by match rank, then item defaults first, then order, then alphabetically except
         * between two keys, which keep insertion order because the sort is stable.
         */
        JsonArray json() {
            List<Row> sorted = new ArrayList<>(rows.values());
            sorted.sort((a, b) -> {
                if (a.rank != b.rank) {
                    return Integer.compare(a.rank, b.rank);
                }
                if (a.isDefault != b.isDefault) {
                    return a.isDefault ? -1 : 1;
                }
                if (a.order != b.order) {
                    return Integer.compare(a.order, b.order);
                }
                // Keys keep schema order (assigned above); value suggestions sort alphabetically so the list reads.
                return a.kind.equals("key") && b.kind.equals("key") ? 0 : a.value.compareTo(b.value);
            });
            JsonArray out = new JsonArray();
            for (Row row : sorted) {
                // Stops at the request limit and marks the result incomplete when rows remain.
                if (out.size() >= limit) {
                    truncated = true;
                    break;
                }
                JsonObject o = new JsonObject();
                o.addProperty("v", row.value);
                o.addProperty("k", row.kind);
                String label = row.label == null ? null : row.label.get();
                // Labels that are empty or equal to the value itself are omitted as redundant.
                if (label != null && !label.isEmpty() && !label.equals(row.value)) {
                    o.addProperty("d", label);
                }
                if (row.template != null) {
                    o.addProperty("t", row.template);
                }
                if (row.optional) {
                    o.addProperty("o", true);
                }
                if (row.isDefault) {
                    o.addProperty("df", true);
                }
                out.add(o);
            }
            return out;
        }
    }
}
