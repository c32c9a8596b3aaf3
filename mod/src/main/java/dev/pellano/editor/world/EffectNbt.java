/*
 * Decides whether two mob-effect lists match after a round trip through MobEffectInstance.CODEC.
 * Each entry is range-checked, parsed and re-encoded, and is rejected if the codec altered its
 * amplifier or duration. Unknown keys, including those inside hidden_effect, are copied back onto
 * the encoded tag. Entries are then keyed by id in a sorted map, so their order does not matter
 * but a duplicate id is an error.
 */
package dev.pellano.editor.world;

import com.mojang.serialization.DynamicOps;

import dev.pellano.editor.EditorI18n;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.effect.MobEffectInstance;

/** Canonical vanilla mob-effect NBT equivalence. */
final class EffectNbt {
	/**
	 * Keys the codec handles itself; retainUnknown copies any other key back, so extra data still
	 * affects equality.
	 */
	private static final Set<String> FIELDS = Set.of("id", "amplifier", "duration", "ambient",
		"show_particles", "show_icon", "hidden_effect");

	private EffectNbt() {}

	/** Whether both effect lists are equal once canonicalized; invalid input counts as not retained. */
	static boolean retained(Tag requested, Tag prepared) {
		// A parse or validation failure on either side yields false instead of propagating.
		try { return canonical(requested).equals(canonical(prepared)); }
		catch (RuntimeException invalid) { return false; }
	}

	private static Map<String, CompoundTag> canonical(Tag value) {
		TreeMap<String, CompoundTag> out = new TreeMap<>();
		// A null tag counts as an empty list, so null and an empty ListTag compare equal.
		if (value == null) return out;
		if (!(value instanceof ListTag list)) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.effectnbt.dea31ad481"));
		for (Tag entry : list) {
			if (!(entry instanceof CompoundTag requested)) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.effectnbt.351fb13bac"));
			checkNumbers(requested);
			MobEffectInstance effect = MobEffectInstance.CODEC.parse(NbtOps.INSTANCE, requested).getOrThrow();
			CompoundTag prepared = (CompoundTag) MobEffectInstance.CODEC.encodeStart(NbtOps.INSTANCE, effect).getOrThrow();
			// Comparing the parsed value with the request catches a value the codec would silently
			// change, instead of letting it normalize away.
			if (requested.contains("amplifier") && ((NumericTag) requested.get("amplifier")).intValue() != effect.getAmplifier())
				throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.effectnbt.2a0c57e8c8"));
			if (requested.contains("duration") && ((NumericTag) requested.get("duration")).intValue() != effect.getDuration())
				throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.effectnbt.8cdbc30e0f"));
			retainUnknown(requested, prepared);
			String id = prepared.getString("id").orElseThrow();
			if (out.putIfAbsent(id, prepared) != null)
				throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.effectnbt.a4a4b480a3", id));
		}
		return out;
	}

	/**
	 * Each numeric field must be a finite whole number. The amplifier must be 0–255, duration may
	 * be any integer, and flags must be 0 or 1. For example, duration 2.5 fails because 2.5 != 2,
	 * and show_icon 2 fails. The same checks apply recursively to hidden_effect.
	 */
	private static void checkNumbers(CompoundTag requested) {
		for (String key : List.of("amplifier", "duration", "ambient", "show_particles", "show_icon")) {
			if (!requested.contains(key)) continue;
			if (!(requested.get(key) instanceof NumericTag number) || !Double.isFinite(number.doubleValue())
				|| number.doubleValue() != number.intValue())
				throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.effectnbt.9d311f526f", key));
			if (key.equals("amplifier") && (number.intValue() < 0 || number.intValue() > 255))
				throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.effectnbt.2e327cdaab"));
			if (!key.equals("amplifier") && !key.equals("duration") && number.intValue() != 0 && number.intValue() != 1)
				throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.effectnbt.149e22dd4b", key));
		}
		requested.getCompound("hidden_effect").ifPresent(EffectNbt::checkNumbers);
	}

	private static void retainUnknown(CompoundTag requested, CompoundTag prepared) {
		// Nested unknown keys are copied into the encoded hidden_effect compound, or into a new
		// one if it is absent.
		for (String key : requested.keySet()) if (!FIELDS.contains(key)) prepared.put(key, requested.get(key).copy());
		requested.getCompound("hidden_effect").ifPresent(value -> {
			CompoundTag hidden = prepared.getCompound("hidden_effect").orElseGet(CompoundTag::new);
			retainUnknown(value, hidden);
			// The request's hidden id is copied verbatim over the encoded one.
			if (value.contains("id")) hidden.put("id", value.get("id").copy());
			// An empty nested tag is not added, so a request without hidden data never gains a
			// hidden_effect key.
			if (!hidden.isEmpty()) prepared.put("hidden_effect", hidden);
		});
	}
}
