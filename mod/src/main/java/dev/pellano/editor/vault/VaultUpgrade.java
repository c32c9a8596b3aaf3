/*
 * Converts stored item stacks between a JSON wire form and item-stack NBT so that vault entries
 * saved under an older data version can be brought forward. The upgrader chains the steps: wire
 * JSON becomes NBT, and the game's data fixer updates it from the saved version to the current
 * one. The result is then parsed, strictly checked and re-snapshotted as wire JSON before the
 * vault's own validation. nbtToWire goes the other way, shortening component keys in the default
 * namespace that wireToNbt restores.
 */
package dev.pellano.editor.vault;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import dev.pellano.editor.ComponentValidation;
import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.StackCodec;

import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.References;
import net.minecraft.world.item.ItemStack;

public final class VaultUpgrade {
	private VaultUpgrade() {}

	public static VaultStore.Upgrader upgrader(RegistryAccess access, int current) {
		return (stack, from) -> validate(fix(wireToNbt(stack), from, current), access);
	}

	public static CompoundTag wireToNbt(JsonObject wire) {
		CompoundTag tag = new CompoundTag();
		// A missing id, or an id that is an object or array, is rejected before any NBT is built.
		if (!wire.has("id") || !wire.get("id").isJsonPrimitive())
			throw new VaultStore.Failure("INVALID_STACK", EditorI18n.tr("cadeditor.message.vaultupgrade.not_item"));
		tag.putString("id", wire.get("id").getAsString());
		// An absent count defaults to 1, and unlike nbtToWire no 1..99 bound is applied here.
		tag.putInt("count", wire.has("count") ? wire.get("count").getAsInt() : 1);
		JsonObject comps = object(wire, "comps"), removed = object(wire, "removed"), snbt = object(wire, "component_snbt"),
			formats = object(wire, "component_formats");
		CompoundTag components = new CompoundTag();
		for (Map.Entry<String, JsonElement> entry : comps.entrySet()) {
			String key = entry.getKey();
			JsonElement value = entry.getValue();
			final Tag nbt;
			// Precedence: a key listed in component_formats with a string value is parsed as SNBT
			// from comps itself, then an SNBT copy in component_snbt wins, and only otherwise is
			// the JSON converted directly, so exact tag types survive.
			if (formats.has(key) && value.isJsonPrimitive())
				nbt = ComponentValidation.parseSnbt(value.getAsString(),
					1048576);
			else if (snbt.has(key) && snbt.get(key).isJsonPrimitive())
				nbt = ComponentValidation.parseSnbt(
					snbt.get(key).getAsString(), 1048576);
			else nbt = JsonOps.INSTANCE.convertTo(NbtOps.INSTANCE, value);
			// For example, "custom_name" is stored as "minecraft:custom_name", while "mod:x" is
			// kept as is.
			components.put(full(key), nbt);
		}
		// A removal becomes "!" plus the full id with an empty compound, the marker form nbtToWire
		// reads back.
		for (String c : removed.keySet()) components.put("!" + full(c), new CompoundTag());
		if (!components.isEmpty()) tag.put("components", components);
		return tag;
	}

	public static CompoundTag fix(CompoundTag stack, int from, int to) {
		// There is no downgrade: from >= to only returns a copy, and both paths leave the caller's
		// tag untouched.
		if (from >= to) return stack.copy();
		Dynamic<Tag> out = DataFixers.getDataFixer().update(References.ITEM_STACK,
			new Dynamic<>(NbtOps.INSTANCE, stack.copy()), from, to);
		if (out.getValue() instanceof CompoundTag fixed) return fixed;
		throw new VaultStore.Failure("INVALID_STACK", EditorI18n.tr("cadeditor.message.vaultupgrade.not_item"));
	}

	public static VaultStore.Validated validate(CompoundTag nbt, RegistryAccess access) {
		ItemStack stack = ItemStack.CODEC.parse(access.createSerializationContext(NbtOps.INSTANCE), nbt)
			.getOrThrow(m -> new VaultStore.Failure("INVALID_STACK", VaultStore.clip(m, 512)));
		ItemStack.validateStrict(stack)
			.getOrThrow(m -> new VaultStore.Failure("INVALID_STACK", VaultStore.clip(m, 512)));
		// The vault check sees the canonical snapshot of the parsed stack rather than the raw
		// input, with slot and label dropped.
		JsonObject wire = StackCodec.snapshot(stack, access, new JsonObject(), "");
		wire.remove("slot");
		wire.remove("label");
		try {
			return VaultStacks.validate(wire, access);
		} catch (VaultStore.Failure failure) {
			throw failure;
		} catch (RuntimeException invalidStored) {
			throw new VaultStore.Failure("INVALID_STACK",
				VaultStore.reason(invalidStored));
		}
	}

	public static JsonObject nbtToWire(CompoundTag stack) {
		String id = stack.getStringOr("id", "");
		if (id.isEmpty()) return null;
		if (id.indexOf(':') < 0) id = "minecraft:" + id;
		// Invalid ids or counts return null instead of throwing.
		if (!id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) return null;
		// The legacy byte "Count" is used only when "count" is absent.
		int count = stack.contains("count") ? stack.getIntOr("count", 1)
			: stack.getByteOr("Count", (byte) 1);
		if (count < 1 || count > 99) return null;
		JsonObject out = new JsonObject();
		JsonObject comps = new JsonObject(), removed = new JsonObject(), snbt = new JsonObject();
		out.addProperty("id", id);
		out.addProperty("count", count);
		CompoundTag components = stack.getCompoundOrEmpty("components");
		for (String key : components.keySet()) {
			Tag value = components.get(key);
			if (key.startsWith("!")) {
				removed.addProperty(shortId(key.substring(1)), 1);
				continue;
			}
			String shortKey = shortId(key);
			JsonElement json;
			try { json = NbtOps.INSTANCE.convertTo(JsonOps.INSTANCE, value); }
			catch (RuntimeException unrepresentable) { json = new JsonObject(); }
			comps.add(shortKey, json);
			snbt.addProperty(shortKey, value.toString());
		}
		out.add("comps", comps);
		if (!snbt.isEmpty()) out.add("component_snbt", snbt);
		out.add("removed", removed);
		return out;
	}

	private static JsonObject object(JsonObject o, String key) {
		return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
	}

	private static String full(String key) {
		return key.indexOf(':') >= 0 ? key : "minecraft:" + key;
	}

	private static String shortId(String key) {
		return key.startsWith("minecraft:") ? key.substring("minecraft:".length()) : key;
	}
}
