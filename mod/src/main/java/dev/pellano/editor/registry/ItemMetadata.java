/*
 * Builds one JSON object per item describing what the editor can offer for it. The object holds
 * component-based flags, equipment and armor slots, spawn egg and placed entity types, and bucket
 * fields. It also holds facts probed from a block entity built without a level, and a bundle
 * capacity measurement. entries walks the item registry in identifier order and calls entry for
 * each item, optionally narrowed to one id and tagged with a creative combat flag. entry hands
 * bucket fields to BucketItemMetadata and entity placement to placedEntity, which all write into
 * the same JsonObject.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.pellano.editor.EditorI18n;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorStandItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BundleItem;
import net.minecraft.world.item.HangingEntityItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemFrameItem;
import net.minecraft.world.item.ItemInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.entity.CommandBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;

public final class ItemMetadata {
	private ItemMetadata() {
	}

	/**
	 * The public overload passes an empty combat set, so creative_combat is never written through
	 * it.
	 */
	public static JsonArray entries(RegistryAccess registries, Identifier only) {
		return entries(registries, only, Set.of());
	}

	static JsonArray entries(RegistryAccess registries, Identifier only, Set<Item> combatItems) {
		// Uses the supplied registry access when it has an item registry and otherwise falls back
		// to the built-in one, while the ids written by entry always come from BuiltInRegistries.
		Registry<Item> reg = registries.lookup(Registries.ITEM).orElse(BuiltInRegistries.ITEM);
		// A non-null id that is not registered fails fast instead of yielding an empty array; null
		// selects every item.
		if (only != null && !reg.containsKey(only))
			throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.itemmetadata.unknown_item", only));
		var arr = new JsonArray();
		// Sorting on the identifier string gives a stable order, for example minecraft:acacia_boat
		// before minecraft:apple.
		reg.listElements().filter(holder -> only == null || holder.key().identifier().equals(only))
				.sorted(Comparator.comparing(holder -> holder.key().identifier().toString()))
				.forEach(holder -> {
					var json = entry(holder.value(), registries);
					if (combatItems.contains(holder.value()))
						json.addProperty("creative_combat", true);
					arr.add(json);
				});
		return arr;
	}

	/**
	 * With no registries, block_entity_default_nbt and block_entity_default_error are never
	 * produced.
	 */
	public static JsonObject entry(Item item) {
		return entry(item, null);
	}

	public static JsonObject entry(Item item, HolderLookup.Provider registries) {
		var json = new JsonObject();
		json.addProperty("id", BuiltInRegistries.ITEM.getKey(item).toString());
		var components = item.components();
		json.addProperty("tool", components.has(DataComponents.TOOL));
		json.addProperty("weapon", components.has(DataComponents.WEAPON)
				|| components.has(DataComponents.KINETIC_WEAPON)
				|| components.has(DataComponents.PIERCING_WEAPON));
		json.addProperty("food", components.has(DataComponents.FOOD));
		json.addProperty("consumable", components.has(DataComponents.CONSUMABLE));
		json.addProperty("jukebox_playable", components.has(DataComponents.JUKEBOX_PLAYABLE));
		json.addProperty("ranged_weapon", item instanceof ProjectileWeaponItem);
		var equippable = components.get(DataComponents.EQUIPPABLE);
		if (equippable != null)
			json.addProperty("equipment_slot", equippable.slot().getSerializedName());
		var modifiers = components.get(DataComponents.ATTRIBUTE_MODIFIERS);
		// armor_slot is written only when the item is equippable and also carries an armor
		// attribute modifier; an equippable item without one gets equipment_slot alone.
		if (equippable != null && modifiers != null
				&& modifiers.modifiers().stream().anyMatch(modifier -> modifier.attribute().equals(Attributes.ARMOR)))
			json.addProperty("armor_slot", equippable.slot().getSerializedName());
		json.addProperty("block_item", item instanceof BlockItem);
		if (item instanceof SpawnEggItem) {
			// The type is read from a fresh default stack, so it reflects the item's default
			// components; a null type leaves the field out.
			EntityType<?> type = SpawnEggItem.getType(new ItemStack(item));
			if (type != null)
				json.addProperty("spawn_egg_entity", BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
		}
		BucketItemMetadata.append(item, json);
		placedEntity(item, json);
		if (item instanceof BlockItem blockItem) {
			var block = blockItem.getBlock();
			json.addProperty("block", BuiltInRegistries.BLOCK.getKey(block).toString());
			if (block instanceof EntityBlock entityBlock) {
				try {
					// The block entity is built at the origin from the default block state and
					// never placed in a level, so an exception from it is caught below and stored
					// as metadata_error while the fields already written stay.
					var blockEntity = entityBlock.newBlockEntity(net.minecraft.core.BlockPos.ZERO, block.defaultBlockState());
					if (blockEntity != null) {
						json.addProperty("block_entity_type", BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType()).toString());
						if (blockEntity.getType().onlyOpCanSetNbt())
							json.addProperty("block_entity_op_only", true);
						if (blockEntity instanceof SignBlockEntity) {
							json.addProperty("block_entity_kind", "sign");
							json.addProperty("sign_lines", 4);
						} else if (blockEntity instanceof CommandBlockEntity) {
							json.addProperty("block_entity_kind", "command_block");
							json.add("command_block_items", commandBlockItems());
						}
						// Default NBT is saved only for the sign and command block kinds and only
						// when registries were given; a failure keeps the rest of the entry and
						// records the exception's simple class name.
						if (registries != null && json.has("block_entity_kind")) {
							try {
								json.addProperty("block_entity_default_nbt", blockEntity.saveWithoutMetadata(registries).toString());
							} catch (RuntimeException e) {
								json.addProperty("block_entity_default_error", e.getClass().getSimpleName());
							}
						}
						// Containers report their own size; campfires are handled separately and
						// report the length of their item list.
						if (blockEntity instanceof Container container)
							json.addProperty("container_size", container.getContainerSize());
						else if (blockEntity instanceof CampfireBlockEntity campfire)
							json.addProperty("container_size", campfire.getItems().size());
					}
				} catch (RuntimeException e) {
					json.addProperty("metadata_error", EditorI18n.tr(
							"cadeditor.message.itemmetadata.could_read_block_entity_worldless",
							e.getClass().getSimpleName()));
				}
			}
		}
		// An item counts as a bundle if it is a BundleItem or only has bundle contents as a
		// default component.
		var bundle = item instanceof BundleItem || components.has(DataComponents.BUNDLE_CONTENTS);
		json.addProperty("bundle", bundle);
		if (bundle) {
			// The reference stack does not depend on the current item: it is the bundleable
			// non-bundle item with the largest max stack size, so every bundle entry gets the same
			// capacity data.
			var reference = BuiltInRegistries.ITEM.stream()
					.map(ItemStack::new)
					.filter(stack -> !stack.isEmpty() && BundleContents.canItemBeInBundle(stack)
							&& !stack.has(DataComponents.BUNDLE_CONTENTS))
					.max(Comparator.comparingInt(ItemInstance::getMaxStackSize));
			reference.ifPresent(stack -> {
				var contents = new BundleContents.Mutable();
				// Offering Integer.MAX_VALUE items lets tryInsert decide how many fit into empty
				// contents; the returned count and the resulting weight fraction are reported as
				// the capacity.
				stack.setCount(Integer.MAX_VALUE);
				int count = contents.tryInsert(stack);
				var capacity = contents.weight();
				var fraction = new JsonObject();
				fraction.addProperty("numerator", capacity.getNumerator());
				fraction.addProperty("denominator", capacity.getDenominator());
				json.add("bundle_capacity", fraction);
				json.addProperty("bundle_capacity_source", "minecraft:bundle_contents");
				json.addProperty("bundle_reference_item", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
				json.addProperty("bundle_reference_count", count);
			});
		}
		return json;
	}

	private static void placedEntity(Item item, JsonObject json) {
		EntityType<?> type = null;
		String kind = null;
		if (item instanceof ArmorStandItem) {
			type = EntityTypes.ARMOR_STAND;
			kind = "armor_stand";
		} else if (item instanceof HangingEntityItem) {
			try {
				// HangingEntityItem keeps its entity type in a field named type, read here by
				// reflection; if that fails, placed_entity_error is written and type stays null,
				// so no placed_entity fields follow.
				Field field = HangingEntityItem.class.getDeclaredField("type");
				field.setAccessible(true);
				type = (EntityType<?>) field.get(item);
			} catch (ReflectiveOperationException | RuntimeException e) {
				json.addProperty("placed_entity_error", e.getClass().getSimpleName());
			}
			kind = item instanceof ItemFrameItem ? "item_frame" : "hanging";
		}
		if (type == null)
			return;
		json.addProperty("placed_entity", BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
		json.addProperty("placed_entity_kind", kind);
	}

	/**
	 * Collects the ids of every block item whose block is a CommandBlock, sorted as strings; entry
	 * attaches this same list to each command block entry.
	 */
	private static JsonArray commandBlockItems() {
		var result = new JsonArray();
		BuiltInRegistries.ITEM.stream()
				.filter(item -> item instanceof BlockItem blockItem && blockItem.getBlock() instanceof
						net.minecraft.world.level.block.CommandBlock)
				.map(item -> BuiltInRegistries.ITEM.getKey(item).toString())
				.sorted()
				.forEach(result::add);
		return result;
	}
}
