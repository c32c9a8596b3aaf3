/*
 * Produces id/name rows for editor pick lists. Tooltip styles and equipment assets come from
 * loaded resources. Other sets come from enums, the consume effect registry, text color constants
 * and VariantChoices. Display names come from the current Language when it has the key, and
 * otherwise fall back to the id.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Modifier;
import java.util.Comparator;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.FireworkExplosion;

public final class RegistryChoices {
	private RegistryChoices() {
	}

	public static JsonArray tooltipStyles(ResourceManager resources) {
		var entries = new JsonArray();
		// Every png in the tooltip folder is listed once, so the frame lookup below can reuse the
		// same map.
		var sprites = resources.listResources("textures/gui/sprites/tooltip", id -> id.getPath().endsWith(".png"));
		sprites.keySet().stream()
				.filter(id -> id.getPath().endsWith("_background.png"))
				.sorted(Comparator.comparing(Object::toString))
				.forEach(resource -> {
					String path = resource.getPath();
					String directory = "textures/gui/sprites/tooltip/";
					// For example, minecraft:textures/gui/sprites/tooltip/foo_background.png gives
					// style foo and id minecraft:foo, with has_frame true when foo_frame.png sits
					// beside it.
					String style = path.substring(directory.length(), path.length() - "_background.png".length());
					String id = resource.getNamespace() + ":" + style;
					var entry = row(id, id);
					entry.addProperty("has_frame", sprites.containsKey(Identifier.fromNamespaceAndPath(
							resource.getNamespace(), directory + style + "_frame.png")));
					entries.add(entry);
				});
		return entries;
	}

	public static JsonArray equipmentAssets(ResourceManager resources) {
		var entries = new JsonArray();
		resources.listResources("equipment", id -> id.getPath().endsWith(".json")).keySet().stream()
				.sorted(Comparator.comparing(Object::toString))
				.forEach(resource -> {
					String path = resource.getPath();
					// For example, equipment/iron.json in the minecraft namespace becomes
					// minecraft:iron.
					String id = resource.getNamespace() + ":"
							+ path.substring("equipment/".length(), path.length() - ".json".length());
					entries.add(row(id, id));
				});
		return entries;
	}

	/**
	 * text_color and consume_effect_type take their own paths; every other name yields values that
	 * are cast to StringRepresentable.
	 */
	public static JsonArray enumEntries(String name) {
		if (name.equals("text_color"))
			return textColors();
		var entries = new JsonArray();
		if (name.equals("consume_effect_type")) {
			BuiltInRegistries.CONSUME_EFFECT_TYPE.keySet().stream()
					.sorted(Comparator.comparing(Object::toString))
					.forEach(id -> entries.add(row(id.toString(), translated(
							"consume_effect_type." + id.getNamespace() + "." + id.getPath(), id.toString()))));
			return entries;
		}
		Object[] values = switch (name) {
			case "use_animation" -> ItemUseAnimation.values();
			case "equipment_slot" -> EquipmentSlot.values();
			case "equipment_slot_group" -> EquipmentSlotGroup.values();
			case "attribute_operation" -> AttributeModifier.Operation.values();
			case "rarity" -> Rarity.values();
			case "firework_shape" -> FireworkExplosion.Shape.values();
			case "dye_color" -> DyeColor.values();
			default -> VariantChoices.values(name);
		};
		for (Object element : values) {
			var value = (StringRepresentable) element;
			String id = value.getSerializedName();
			// Default names use the key <name>.<serialized id>; later addProperty calls replace
			// this name for firework shapes, tropical fish patterns and dye colors.
			String display = translated(name + "." + id, id);
			var row = row(id, display);
			if (value instanceof Enum<?> enumeration)
				row.addProperty("symbol", enumeration.name());
			if (value instanceof FireworkExplosion.Shape shape)
				row.addProperty("name", shape.getName().getString());
			if (name.equals("tropical_fish_pattern"))
				row.addProperty("name", translated("entity.minecraft.tropical_fish.type." + id, id));
			if (value instanceof DyeColor color) {
				row.addProperty("name", translated("color.minecraft." + id, id));
				// The mask drops the alpha byte and leaves a 24-bit RGB value.
				row.addProperty("rgb", color.getTextureDiffuseColor() & 0x00ffffff);
			}
			entries.add(row);
		}
		return entries;
	}

	private static JsonArray textColors() {
		var result = new JsonArray();
		// Each public static field of type TextColor becomes a row, with the field name stored as
		// its symbol.
		for (var field : TextColor.class.getFields()) {
			if (field.getType() != TextColor.class || !Modifier.isStatic(field.getModifiers()))
				continue;
			try {
				var color = (TextColor) field.get(null);
				String id = color.serialize();
				var entry = row(id, translated("color.minecraft." + id, id));
				entry.addProperty("symbol", field.getName());
				entry.addProperty("rgb", color.getValue());
				result.add(entry);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return result;
	}

	private static JsonObject row(String id, String name) {
		var row = new JsonObject();
		row.addProperty("id", id);
		row.addProperty("name", name);
		return row;
	}

	private static String translated(String key, String fallback) {
		// Returns the fallback when the current language has no entry for the key.
		return Language.getInstance().has(key) ? Language.getInstance().getOrDefault(key) : fallback;
	}
}
