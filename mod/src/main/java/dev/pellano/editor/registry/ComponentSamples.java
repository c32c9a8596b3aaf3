/*
 * Produces an ItemStack whose value for one component type differs from that item's default and
 * passes strict stack validation. nonDefault first takes each value that some item already carries
 * by default and tries it on every other non-air item, comparing values by their JSON encoding. If
 * none validates, it builds a value from the component's derived schema through derive, which
 * probes candidate JSON against each node's codec. It then tries that single value on every item.
 * Both searches return the first stack that validates, and the method throws when nothing is
 * found.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Finds an item stack that carries a valid value of a component type which differs
 * from that item's own default, falling back to a value derived from the component schema.
 */
public final class ComponentSamples {
    private ComponentSamples() {
    }

    /**
     * Encodings use lookup's serialization context, and equality of the JSON encodings, not of the
     * objects, decides whether a value counts as an item's default.
     */
    public static <T> ItemStack nonDefault(
            DataComponentType<T> type, HolderLookup.Provider lookup) {
        T sample = null;
        RegistryOps<JsonElement> ops = lookup.createSerializationContext(JsonOps.INSTANCE);
        // Each candidate may scan the whole item registry again, so this search is quadratic in
        // the number of items.
        for (Item source : BuiltInRegistries.ITEM) {
            T candidate = source.components().get(type);
            if (candidate == null) {
                continue;
            }
            JsonElement encoded = type.codec()
                    .encodeStart(ops, candidate)
                    .getOrThrow();
            for (Item carrier : BuiltInRegistries.ITEM) {
                if (carrier == Items.AIR) {
                    continue;
                }
                T original = carrier.components().get(type);
                // Carriers whose own default encodes the same as the candidate are skipped,
                // because setting it would not be non-default; carriers without the component are
                // always tried.
                if (original != null
                        && encoded.equals(type.codec()
                                .encodeStart(ops, original)
                                .getOrThrow())) {
                    continue;
                }
                ItemStack stack = new ItemStack(carrier);
                stack.set(type, candidate);
                if (ItemStack.validateStrict(stack).isSuccess()) {
                    return stack;
                }
            }
        }
        // Fallback sample: the first item default found, kept only if schema derivation yields
        // nothing.
        for (Item item : BuiltInRegistries.ITEM) {
            sample = item.components().get(type);
            if (sample != null) {
                break;
            }
        }
        RegistryAccess.Frozen builtins =
                RegistryAccess.fromRegistryOfRegistries(
                        BuiltInRegistries.REGISTRY);
        // Registries are listed from the built-in set, but serialization contexts come from
        // lookup, so parsing resolves references through lookup.
        RegistryAccess access = new RegistryAccess() {
            @Override
            public <E> Optional<Registry<E>> lookup(
                    ResourceKey<? extends Registry<? extends E>> key) {
                return builtins.lookup(key);
            }

            @Override
            public Stream<RegistryEntry<?>> registries() {
                return builtins.registries();
            }

            @Override
            public <V> RegistryOps<V> createSerializationContext(
                    DynamicOps<V> ops) {
                return lookup.createSerializationContext(ops);
            }
        };
        ComponentSchema.Derived schema = ComponentSchema.derive(
                BuiltInRegistries.DATA_COMPONENT_TYPE
                        .getKey(type)
                        .toString(),
                access);
        // derive returns null when no probe parses; a derived value replaces the item default, and
        // getOrThrow lets a rejection by the type codec propagate.
        JsonElement value = derive(schema.root(), access, 0);
        if (value != null) {
            sample = type.codec()
                    .parse(
                            lookup.createSerializationContext(JsonOps.INSTANCE),
                            value)
                    .getOrThrow();
        }
        if (sample == null) {
            throw new IllegalStateException("No live Codec sample for "
                    + BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type));
        }
        // Same carrier search as above, with the single sample instead of every item default.
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR) {
                continue;
            }
            T original = item.components().get(type);
            if (original != null
                    && type.codec()
                            .encodeStart(ops, original)
                            .getOrThrow()
                            .equals(type.codec()
                                    .encodeStart(ops, sample)
                                    .getOrThrow())) {
                continue;
            }
            ItemStack stack = new ItemStack(item);
            stack.set(type, sample);
            if (ItemStack.validateStrict(stack).isSuccess()) {
                return stack;
            }
        }
        throw new IllegalStateException("No nondefault carrier for "
                + BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type)
                + " sample="
                + type.codec()
                        .encodeStart(ops, sample)
                        .getOrThrow());
    }

    /**
     * Returns the first probe that the node's codec parses, or null. Probes are tried in the order
     * they are added, so values meant to differ from a default come first, then enumerated values,
     * registry ids and built structures, and generic shapes last.
     */
    private static JsonElement derive(
            ComponentSchema.Node node, RegistryAccess access, int depth) {
        // The depth cap stops recursive schemas: nodes deeper than 12 levels yield null, which
        // makes an enclosing object incomplete.
        if (depth > 12) {
            return null;
        }
        List<JsonElement> probes = new ArrayList<>();
        if (node.json.has("default")
                && node.json.get("default").isJsonPrimitive()) {
            JsonPrimitive def = node.json.getAsJsonPrimitive("default");
            if (def.isNumber()) {
                // A numeric default of 3 yields the probe 4.0; if the codec rejects it, the later
                // probes are still tried.
                probes.add(new JsonPrimitive(def.getAsDouble() + 1));
            }
            if (def.isBoolean()) {
                probes.add(new JsonPrimitive(!def.getAsBoolean()));
            }
        }
        if (node.json.has("values")) {
            node.json.getAsJsonArray("values").forEach(probes::add);
        }
        // Adds up to 32 entry ids from the registry whose key identifier matches the schema's
        // registry name.
        if (node.json.has("registry")) {
            String reg = node.json.get("registry").getAsString();
            access.listRegistries()
                    .filter(registry -> registry.key()
                            .identifier()
                            .toString()
                            .equals(reg))
                    .forEach(registry -> registry.listElements()
                            .limit(32)
                            .forEach(holder -> probes.add(new JsonPrimitive(holder.key()
                                    .identifier()
                                    .toString()))));
        }
        // An object probe is added only when every field derives; one field without a value drops
        // the whole object.
        if (!node.fields.isEmpty()) {
            JsonObject obj = new JsonObject();
            boolean complete = true;
            for (Map.Entry<String, ComponentSchema.Node> e : node.fields.entrySet()) {
                JsonElement v = derive(e.getValue(), access, depth + 1);
                if (v == null) {
                    complete = false;
                    break;
                }
                obj.add(e.getKey(), v);
            }
            if (complete) {
                probes.add(obj);
            }
        }
        for (ComponentSchema.Node alt : node.alternatives) {
            JsonElement v = derive(alt, access, depth + 1);
            if (v != null) {
                probes.add(v);
            }
        }
        // Only lists get an array probe, because nodes with a key are maps. The array repeats the
        // one derived element min_size times, capped at 64 and at least 1, so min_size 3 gives
        // three copies and 0 gives one.
        if (node.element != null && node.key == null) {
            JsonElement v = derive(node.element, access, depth + 1);
            if (v != null) {
                JsonArray array = new JsonArray();
                int min = node.json.has("min_size")
                        ? Math.min(
                                64,
                                node.json.get("min_size").getAsInt()) : 1;
                for (int i = 0; i < Math.max(1, min); i++) {
                    array.add(v);
                }
                probes.add(array);
            }
        }
        if (node.json.has("min")) {
            probes.add(node.json.get("min"));
        }
        if (node.json.has("default")) {
            probes.add(node.json.get("default"));
        }
        // Generic shapes tried last, for nodes whose schema produced nothing that parses.
        probes.addAll(List.of(
                new JsonObject(),
                new JsonArray(),
                new JsonPrimitive(0),
                new JsonPrimitive(1),
                new JsonPrimitive(-1),
                new JsonPrimitive(false),
                new JsonPrimitive(true),
                new JsonPrimitive("")));
        for (JsonElement v : probes) {
            // Codec exceptions count as a failed parse, so the next probe is still tried.
            try {
                if (node.codec
                        .parse(
                                access.createSerializationContext(
                                        JsonOps.INSTANCE),
                                v)
                        .isSuccess()) {
                    return v;
                }
            } catch (RuntimeException ignored) {
            }
        }
        return null;
    }
}
