/*
 * Decides which catalog data sets are sent lazily and tracks, per document, whether the client
 * opted in. The static rule looks only at the data id and row count. The instance state resets
 * when a different document object is set, and only the first message after that can switch lazy
 * mode on.
 */
package dev.pellano.editor.registry.search;

import java.util.Collection;
import java.util.Set;

public final class LazyCatalog {
	public static final String FEATURE = "lazy-catalog-v1";
	public static final int THRESHOLD = 600;
	private static final Set<String> ALWAYS = Set.of(
			"items", "item", "blocks", "block", "sounds", "sound_event",
			"loot_table", "loot_tables", "recipe", "recipes",
			"item_model", "camera_overlay", "profile_texture", "profile_cape", "profile_elytra");

	public static boolean lazy(String dataId, int total) {
		// Strips the ten-character minecraft: prefix, so minecraft:item and item both match the
		// fixed set.
		var part = dataId.startsWith("minecraft:") ? dataId.substring(10) : dataId;
		return dataId.startsWith("tags:") || ALWAYS.contains(part) || total > THRESHOLD;
	}

	private Object document;
	private boolean first = true;
	private boolean enabled;

	public void document(Object next) {
		if (document != next) {
			document = next;
			first = true;
			enabled = false;
		}
	}

	/** True only for a feature-bearing handshake as the first message of a document's channel. */
	public boolean message(String kind, Collection<String> features) {
		if (first && kind.equals("client_features")) {
			enabled = features.contains(FEATURE);
		}
		first = false;
		return enabled;
	}

	public boolean enabled() {
		return enabled;
	}
}
