/*
 * Finds an ItemStack whose value for a data component type differs from its item's own default, so
 * the component has something to show. It first moves default values that some item already
 * carries onto other items. If that fails, it builds a JSON value from the component's schema and
 * decodes it with the real codec, falling back to the first default value found. Every stack must
 * pass ItemStack.validateStrict before it is returned, and an IllegalStateException is thrown when
 * no sample or no carrier exists.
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

public final class ComponentSamples {
	private ComponentSamples() {
	}

	/**
	 * Values are compared as encoded JSON rather than directly, so a candidate only counts when it
	 * actually changes the carrier's default. Air is never used as a carrier.
	 */
	public static <T> ItemStack nonDefault(DataComponentType<T> type, HolderLookup.Provider lookup) {
		T sample = null;
		var ops = lookup.createSerializationContext(JsonOps.INSTANCE);
		for (Item source : BuiltInRegistries.ITEM) {
			T candidate = source.components().get(type);
			if (candidate == null) continue;
			var encoded = type.codec().encodeStart(ops, candidate).getOrThrow();
			for (Item carrier : BuiltInRegistries.ITEM) {
				if (carrier == Items.AIR) continue;
				T original = carrier.components().get(type);
				if (original == null || !encoded.equals(type.codec().encodeStart(ops, original).getOrThrow())) {
					ItemStack stack = new ItemStack(carrier);
					stack.set(type, candidate);
					if (ItemStack.validateStrict(stack).isSuccess()) return stack;
				}
			}
		}
		// Fallback sample: the first default value in registry order, replaced below whenever
		// schema derivation yields a value.
		for (Item item : BuiltInRegistries.ITEM) {
			sample = item.components().get(type);
			if (sample != null) break;
		}
		// Built-in registries, serialized through the caller's lookup.
		RegistryAccess.Frozen builtins = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
		// Registry lookups come from the built-in registries, while serialization contexts are
		// delegated to the caller's provider.
		RegistryAccess access = new RegistryAccess() {
			public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
				return builtins.lookup(key);
			}
			public Stream<RegistryEntry<?>> registries() {
				return builtins.registries();
			}
			public <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
				return lookup.createSerializationContext(ops);
			}
		};
		var schema = ComponentSchema.derive(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString(), access);
		var value = derive(schema.root(), access, 0);
		// A derived value takes precedence over the fallback, and getOrThrow throws if the full
		// component codec rejects it.
		if (value != null) sample = type.codec().parse(lookup.createSerializationContext(JsonOps.INSTANCE), value).getOrThrow();
		if (sample == null) throw new IllegalStateException("No live Codec sample for " + BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type));
		for (Item item : BuiltInRegistries.ITEM) {
			if (item == Items.AIR) continue;
			T original = item.components().get(type);
			if (original != null && type.codec().encodeStart(ops, original).getOrThrow().equals(type.codec().encodeStart(ops, sample).getOrThrow())) continue;
			ItemStack stack = new ItemStack(item);
			stack.set(type, sample);
			if (ItemStack.validateStrict(stack).isSuccess()) return stack;
		}
		throw new IllegalStateException("No nondefault carrier for " + BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type)
				+ " sample=" + type.codec().encodeStart(ops, sample).getOrThrow());
	}

	/**
	 * Returns the first JSON value the node's codec parses, or null. Probes are tried in a fixed
	 * order: shifted default, listed values, up to 32 ids per matching registry, a full object,
	 * alternatives, a list, min, default, then generic constants. Recursion stops past depth 12,
	 * so recursive schemas end in null instead of looping.
	 */
	private static JsonElement derive(ComponentSchema.Node node, RegistryAccess access, int depth) {
		if (depth > 12) return null;
		List<JsonElement> probes = new ArrayList<>();
		if (node.json.has("default") && node.json.get("default").isJsonPrimitive()) {
			JsonPrimitive d = node.json.getAsJsonPrimitive("default");
			// A numeric default of 3 yields 4.0 and a boolean default is flipped, so the earliest
			// probes differ from the default.
			if (d.isNumber()) probes.add(new JsonPrimitive(d.getAsDouble() + 1));
			if (d.isBoolean()) probes.add(new JsonPrimitive(!d.getAsBoolean()));
		}
		if (node.json.has("values")) node.json.getAsJsonArray("values").forEach(probes::add);
		if (node.json.has("registry")) {
			String reg = node.json.get("registry").getAsString();
			access.listRegistries().filter(r -> r.key().identifier().toString().equals(reg))
					.forEach(r -> r.listElements().limit(32).forEach(h -> probes.add(new JsonPrimitive(h.key().identifier().toString()))));
		}
		if (!node.fields.isEmpty()) {
			JsonObject obj = new JsonObject();
			boolean complete = true;
			// The object is offered only when every field yields a value, and one null field drops
			// it.
			for (Map.Entry<String, ComponentSchema.Node> e : node.fields.entrySet()) {
				JsonElement v = derive(e.getValue(), access, depth + 1);
				if (v == null) {
					complete = false;
					break;
				}
				obj.add(e.getKey(), v);
			}
			if (complete) probes.add(obj);
		}
		for (ComponentSchema.Node alt : node.alternatives) {
			JsonElement v = derive(alt, access, depth + 1);
			if (v != null) probes.add(v);
		}
		// Nodes with a key are skipped, so only list-like nodes get an array probe. The element is
		// repeated min_size times, capped at 64 and at least 1: min_size 3 gives three copies,
		// while 0 or absent gives one.
		if (node.element != null && node.key == null) {
			JsonElement v = derive(node.element, access, depth + 1);
			if (v != null) {
				JsonArray a = new JsonArray();
				int min = node.json.has("min_size") ? Math.min(64, node.json.get("min_size").getAsInt()) : 1;
				for (int i = 0; i < Math.max(1, min); i++) a.add(v);
				probes.add(a);
			}
		}
		if (node.json.has("min")) probes.add(node.json.get("min"));
		if (node.json.has("default")) probes.add(node.json.get("default"));
		probes.addAll(List.of(new JsonObject(), new JsonArray(),
				new JsonPrimitive(0), new JsonPrimitive(1),
				new JsonPrimitive(-1), new JsonPrimitive(false),
				new JsonPrimitive(true), new JsonPrimitive("")));
		// First probe the codec accepts wins.
		for (JsonElement v : probes) {
			// A codec that throws instead of returning an error counts as a rejection.
			try {
				if (node.codec.parse(access.createSerializationContext(JsonOps.INSTANCE), v).isSuccess()) return v;
			} catch (RuntimeException ignored) {
			}
		}
		return null;
	}
}
