/*
 * Scans an item model definition and every model it references for custom_model_data use, and
 * returns one hint per kind and index. Conditions give flags, range dispatches give thresholds,
 * selects give string cases and tint sources give colors. read opens items/<path>.json through a
 * Source, and a Walker recurses through the JSON tree, following model and parent references into
 * models/<path>.json. A visited set, node counter and depth limit bound the work of one call.
 * Reading from a ResourceManager adds per-resource and total size caps.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pellano.editor.EditorI18n;

import java.io.Reader;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Collects custom_model_data dispatch hints (flags, ranges, select cases and colors) from an item
 * model definition and the models it references. Condition flags are exposed without values.
 */
public final class ModelHints {
	private ModelHints() {
	}

	/**
	 * Returns the parsed JSON for an id, or null when the resource is absent, which the walker
	 * skips.
	 */
	@FunctionalInterface
	public interface Source {
		JsonElement read(Identifier id) throws Exception;
	}

	private static final int MAX_RESOURCES = 256;
	/**
	 * Both size limits are counted in characters read from the Reader, not in encoded bytes.
	 */
	private static final int MAX_BYTES = 1 << 20;
	private static final int MAX_TOTAL_BYTES = 1 << 22;
	private static final int MAX_DEPTH = 96;
	private static final int MAX_NODES = 100_000;

	public static JsonArray read(ResourceManager resources, Identifier model) {
		// A one-element array lets the lambda keep a running total shared by every resource read
		// in this call, so the 1 << 22 cap spans all of them while MAX_BYTES caps each one.
		int[] total = {0};
		return read(id -> {
			Optional<Resource> resource = resources.getResource(id);
			if (resource.isEmpty())
				return null;
			try (Reader reader = resource.get().openAsReader()) {
				var text = new StringBuilder();
				var chunk = new char[4096];
				for (int read; (read = reader.read(chunk)) != -1; ) {
					if (text.length() + read > MAX_BYTES)
						throw new IllegalArgumentException(EditorI18n.tr(
								"cadeditor.message.modelhints.b314c85538", id));
					if ((total[0] += read) > MAX_TOTAL_BYTES)
						throw new IllegalArgumentException(EditorI18n.tr(
								"cadeditor.message.modelhints.0ce4cd6f15"));
					text.append(chunk, 0, read);
				}
				return JsonParser.parseString(text.toString());
			}
		}, model);
	}

	public static JsonArray read(Source source, Identifier model) {
		var walker = new Walker(source);
		// A model id such as minecraft:stick is read from minecraft:items/stick.json.
		walker.resource(Identifier.fromNamespaceAndPath(
				model.getNamespace(), "items/" + model.getPath() + ".json"), 0);
		var result = new JsonArray();
		walker.hints.values().forEach(result::add);
		return result;
	}

	private static final class Walker {
		private final Source source;
		private final Set<Identifier> visited = new HashSet<>();
		/**
		 * Keyed by kind:index so repeated occurrences merge into one hint; insertion order becomes
		 * the result order.
		 */
		private final Map<String, JsonObject> hints = new LinkedHashMap<>();
		/**
		 * Counts every element visited, primitives included, across all resources of one read.
		 */
		private int nodes;

		private Walker(Source source) {
			this.source = source;
		}

		private void resource(Identifier id, int depth) {
			// A repeated id returns silently; the limit is checked after adding, so the 257th
			// distinct id fails.
			if (!visited.add(id))
				return;
			if (visited.size() > MAX_RESOURCES)
				throw new IllegalArgumentException(EditorI18n.tr(
						"cadeditor.message.modelhints.76ac179739"));
			try {
				JsonElement root = source.read(id);
				if (root != null)
					walk(root, depth + 1);
			} catch (Exception error) {
				throw new IllegalArgumentException(EditorI18n.tr(
						"cadeditor.message.modelhints.3a775bd106", id,
						error.getMessage()), error);
			}
		}

		private void walk(JsonElement value, int depth) {
			// Depth rises by one per nesting level and by two per resource hop, once when resource
			// is called and once when its root is walked.
			if (++nodes > MAX_NODES || depth > MAX_DEPTH)
				throw new IllegalArgumentException(EditorI18n.tr(
						"cadeditor.message.modelhints.b4eb1ff1cd"));
			if (value.isJsonArray()) {
				for (JsonElement child : value.getAsJsonArray())
					walk(child, depth + 1);
				return;
			}
			if (!value.isJsonObject())
				return;

			JsonObject node = value.getAsJsonObject();
			String type = string(node, "type");
			String property = string(node, "property");
			if (vanilla(property, "custom_model_data")) {
				if (vanilla(type, "condition")) {
					hint(node, "flag");
				} else if (vanilla(type, "range_dispatch")) {
					JsonObject range = hint(node, "range");
					JsonArray thresholds = range.getAsJsonArray("thresholds");
					// Each threshold must be a finite number; new values are appended once, with
					// duplicates judged by JsonElement equality.
					if (node.has("entries")) {
						for (JsonElement entry : node.getAsJsonArray("entries")) {
							JsonElement threshold = entry.getAsJsonObject().get("threshold");
							if (threshold == null || !threshold.isJsonPrimitive()
									|| !threshold.getAsJsonPrimitive().isNumber()
									|| !Double.isFinite(threshold.getAsDouble()))
								throw new IllegalArgumentException(EditorI18n.tr(
										"cadeditor.message.modelhints.2108925bf6"));
							if (!thresholds.contains(threshold))
								thresholds.add(threshold);
						}
					}
				} else if (vanilla(type, "select")) {
					JsonArray cases = hint(node, "select").getAsJsonArray("cases");
					if (node.has("cases")) {
						for (JsonElement entry : node.getAsJsonArray("cases")) {
							// A when value may be one string or an array of strings; a missing
							// when, or any non-string value, throws.
							JsonElement when = entry.getAsJsonObject().get("when");
							if (when == null)
								throw new IllegalArgumentException(EditorI18n.tr(
										"cadeditor.message.modelhints.6bf003e89f"));
							if (when.isJsonArray()) {
								for (JsonElement item : when.getAsJsonArray())
									addCase(cases, item);
							} else {
								addCase(cases, when);
							}
						}
					}
				}
			}

			// Color hints come from any object whose type is custom_model_data, independent of the
			// property checks above.
			if (vanilla(type, "custom_model_data"))
				hint(node, "color");

			for (String pointer : new String[]{"model", "parent"}) {
				String ref = string(node, pointer);
				if (ref == null)
					continue;
				// A reference without a namespace parses into minecraft, so item/foo resolves to
				// minecraft:models/item/foo.json.
				Identifier parsed = Identifier.tryParse(ref);
				if (parsed == null)
					throw new IllegalArgumentException(EditorI18n.tr(
							"cadeditor.message.modelhints.830ce80898", ref));
				resource(Identifier.fromNamespaceAndPath(
						parsed.getNamespace(), "models/" + parsed.getPath() + ".json"), depth + 1);
			}
			// Children are walked after references are followed, so dispatch nodes nested in this
			// object are scanned too.
			for (Map.Entry<String, JsonElement> child : node.entrySet())
				walk(child.getValue(), depth + 1);
		}

		private JsonObject hint(JsonObject node, String kind) {
			// A missing index means 0; a fractional or out-of-range number makes intValueExact
			// throw, and resource wraps that failure.
			int index = 0;
			if (node.has("index")) {
				JsonElement value = node.get("index");
				if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())
					throw new IllegalArgumentException(EditorI18n.tr(
						"cadeditor.message.modelhints.38aad16884"));
				index = value.getAsBigDecimal().intValueExact();
				if (index < 0)
					throw new IllegalArgumentException(EditorI18n.tr(
							"cadeditor.message.modelhints.a7aeeaf557"));
			}
			// For example, a condition with index 2 yields key flag:2 and the object
			// {"kind":"flag","index":2}.
			String key = kind + ":" + index;
			JsonObject existing = hints.get(key);
			if (existing != null)
				return existing;
			JsonObject created = new JsonObject();
			created.addProperty("kind", kind);
			created.addProperty("index", index);
			// Range and select hints start with empty arrays that walk then appends to.
			if (kind.equals("range"))
				created.add("thresholds", new JsonArray());
			if (kind.equals("select"))
				created.add("cases", new JsonArray());
			hints.put(key, created);
			return created;
		}

		private static void addCase(JsonArray cases, JsonElement value) {
			if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString())
				throw new IllegalArgumentException(EditorI18n.tr(
						"cadeditor.message.modelhints.5f4918add3"));
			if (!cases.contains(value))
				cases.add(value);
		}

		private static String string(JsonObject node, String key) {
			JsonElement value = node.get(key);
			return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
					? value.getAsString() : null;
		}

		/**
		 * Accepts both the bare path and its minecraft-prefixed form, such as condition and
		 * minecraft:condition.
		 */
		private static boolean vanilla(String id, String path) {
			return path.equals(id) || ("minecraft:" + path).equals(id);
		}
	}
}
