/*
 * Builds JSON descriptions of items from the item registry. Each item gets one object holding
 * flags taken from its data components and its class, plus details about its block, its block
 * entity, the entity it places and its bundle capacity. `entries` walks the registry and calls
 * `entry` once per item. `entry` fills its fields in a fixed order and hands bucket facts to
 * `BucketItemMetadata` and placed-entity facts to `placedEntity`. Failures while building a block
 * entity or reading a field by reflection become error fields instead of propagating.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.pellano.editor.EditorI18n;

import java.util.Comparator;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BundleItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.Block;

import org.apache.commons.lang3.math.Fraction;

public final class ItemMetadata {
    private ItemMetadata() {}

    /**
     * Passes an empty combat set, so output from this overload never carries `creative_combat`.
     */
    public static JsonArray entries(RegistryAccess access, Identifier only) {
        return entries(access, only, Set.of());
    }

    /**
     * A null `only` lists every item; otherwise the result holds exactly one entry. Items found in
     * `combatItems` get `creative_combat` set to true on top of their normal facts.
     */
    static JsonArray entries(
        RegistryAccess access, Identifier only, Set<Item> combatItems) {
        // Prefers the item registry from the given access and falls back to the built-in one when
        // the access has none.
        Registry<Item> registry = access
            .lookup(Registries.ITEM)
            .orElse(BuiltInRegistries.ITEM);
        // An unknown id is rejected before any entry is built, so a caller never receives a
        // partial array.
        if (only != null && !registry.containsKey(only)) throw new IllegalArgumentException(
            EditorI18n.tr("cadeditor.message.itemmetadata.unknown_item", only)
        );
        JsonArray entries = new JsonArray();
        registry
            .listElements()
            .filter(h -> only == null || h.key().identifier().equals(only))
            .sorted(Comparator.comparing(h -> h.key().identifier().toString()))
            .forEach(h -> {
                // The registry access is passed as the holder lookup, which is what allows
                // `block_entity_default_nbt` to be written for sign and command-block items.
                JsonObject facts = entry(h.value(), access);
                if (combatItems.contains(h.value())) facts.addProperty(
                    "creative_combat",
                    true
                );
                entries.add(facts);
            });
        return entries;
    }

    /**
     * With no lookup, `block_entity_default_nbt` and `block_entity_default_error` are never
     * written.
     */
    public static JsonObject entry(Item item) {
        return entry(item, null);
    }

    /**
     * Always writes `id` and the boolean flags `tool`, `weapon`, `food`, `consumable`,
     * `jukebox_playable`, `ranged_weapon`, `block_item` and `bundle`. Every other field appears
     * only when its condition holds. The id always comes from the built-in registry, whatever
     * lookup is passed.
     */
    public static JsonObject entry(Item item, HolderLookup.Provider lookup) {
        JsonObject out = new JsonObject();
        out.addProperty(
            "id",
            BuiltInRegistries.ITEM.getKey(item).toString()
        );
        DataComponentMap comps = item.components();
        out.addProperty("tool", comps.has(DataComponents.TOOL));
        // True if any one of the three weapon components is present.
        out.addProperty(
            "weapon",
            comps.has(DataComponents.WEAPON) ||
            comps.has(DataComponents.KINETIC_WEAPON) ||
            comps.has(DataComponents.PIERCING_WEAPON)
        );
        out.addProperty("food", comps.has(DataComponents.FOOD));
        out.addProperty("consumable", comps.has(DataComponents.CONSUMABLE));
        out.addProperty(
            "jukebox_playable",
            comps.has(DataComponents.JUKEBOX_PLAYABLE)
        );
        // Decided by class rather than by a component, so a projectile weapon counts here even
        // without any weapon component.
        out.addProperty("ranged_weapon", item instanceof ProjectileWeaponItem);
        Equippable equip = comps.get(DataComponents.EQUIPPABLE);
        if (equip != null) out.addProperty(
            "equipment_slot",
            equip.slot().getSerializedName()
        );
        ItemAttributeModifiers attributes = comps.get(
            DataComponents.ATTRIBUTE_MODIFIERS
        );
        // `armor_slot` repeats the `equipment_slot` value, but only when the item is equippable
        // and at least one of its attribute modifiers targets armor.
        if (
            equip != null &&
            attributes != null &&
            attributes
                .modifiers()
                .stream()
                .anyMatch(e -> e.attribute().equals(Attributes.ARMOR))
        ) out.addProperty("armor_slot", equip.slot().getSerializedName());
        out.addProperty("block_item", item instanceof BlockItem);
        if (item instanceof SpawnEggItem) {
            // The entity type is read from a fresh one-item stack, so only the item's default
            // components matter. A null type simply leaves the field out.
            EntityType<?> type = SpawnEggItem.getType(new ItemStack(item));
            if (type != null) out.addProperty(
                "spawn_egg_entity",
                BuiltInRegistries.ENTITY_TYPE.getKey(type).toString()
            );
        }
        BucketItemMetadata.append(item, out);
        placedEntity(item, out);
        if (item instanceof BlockItem blockItem) {
            Block block = blockItem.getBlock();
            out.addProperty(
                "block",
                BuiltInRegistries.BLOCK.getKey(block).toString()
            );
            // Instantiate a throwaway block entity without a level to inspect its defaults
            if (
                block instanceof
                net.minecraft.world.level.block.EntityBlock entityBlock
            ) try {
                // The block entity is built at the origin with the block's default state and no
                // level. Some blocks can return null here, and that case adds nothing.
                var entity = entityBlock.newBlockEntity(
                    net.minecraft.core.BlockPos.ZERO,
                    block.defaultBlockState()
                );
                if (entity != null) {
                    out.addProperty(
                        "block_entity_type",
                        BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(
                            entity.getType()
                        ).toString()
                    );
                    // Written only when true, so a missing field means false.
                    if (entity.getType().onlyOpCanSetNbt()) out.addProperty(
                        "block_entity_op_only",
                        true
                    );
                    if (
                        entity instanceof
                        net.minecraft.world.level.block.entity.SignBlockEntity
                    ) {
                        out.addProperty("block_entity_kind", "sign");
                        // The line count is a fixed value and is not read from the entity.
                        out.addProperty("sign_lines", 4);
                    } else if (
                        entity instanceof
                        net.minecraft.world.level.block.entity.CommandBlockEntity
                    ) {
                        out.addProperty(
                            "block_entity_kind",
                            "command_block"
                        );
                        out.add(
                            "command_block_items",
                            commandBlockItems()
                        );
                    }
                    // Default NBT is saved only for sign and command-block kinds, and only when a
                    // lookup was given. A failure records just the exception's simple class name,
                    // and the other block-entity fields are kept.
                    if (lookup != null && out.has("block_entity_kind")) {
                        try {
                            out.addProperty(
                                "block_entity_default_nbt",
                                entity.saveWithoutMetadata(lookup).toString()
                            );
                        } catch (RuntimeException e) {
                            out.addProperty(
                                "block_entity_default_error",
                                e.getClass().getSimpleName()
                            );
                        }
                    }
                    // Containers report their own size. Campfires, which are checked second,
                    // report the size of their item list.
                    if (entity instanceof net.minecraft.world.Container c) out.addProperty(
                        "container_size",
                        c.getContainerSize()
                    ); else if (
                        entity instanceof
                        net.minecraft.world.level.block.entity.CampfireBlockEntity c
                    ) out.addProperty(
                        "container_size",
                        c.getItems().size()
                    );
                }
            } catch (RuntimeException e) {
                // Any runtime exception from creating or inspecting the block entity lands here.
                // Fields added before the failure, such as `block_entity_type`, stay in the
                // output.
                out.addProperty(
                    "metadata_error",
                    EditorI18n.tr(
                        "cadeditor.message.itemmetadata.could_read_block_entity_worldless",
                        e.getClass().getSimpleName()
                    )
                );
            }
        }
        // An item counts as a bundle by class or by carrying bundle contents as a default
        // component.
        boolean bundle =
            item instanceof BundleItem ||
            comps.has(DataComponents.BUNDLE_CONTENTS);
        out.addProperty("bundle", bundle);
        if (bundle) {
            // Probe the bundle capacity by filling an empty bundle with the most stackable insertable item
            Optional<ItemStack> candidate = BuiltInRegistries.ITEM.stream()
                .map(ItemStack::new)
                .filter(s ->
                    !s.isEmpty() &&
                    BundleContents.canItemBeInBundle(s) &&
                    !s.has(DataComponents.BUNDLE_CONTENTS)
                )
                .max(Comparator.comparingInt(ItemStack::getMaxStackSize));
            // The candidate excludes empty stacks, stacks a bundle refuses, and stacks that are
            // bundles themselves. Among what remains, it takes the one with the largest max stack
            // size. If nothing qualifies, none of the capacity fields are written.
            if (candidate.isPresent()) {
                BundleContents.Mutable mutable =
                    new BundleContents.Mutable(BundleContents.EMPTY);
                ItemStack stack = candidate.get();
                // With the count at `Integer.MAX_VALUE`, insertion is limited only by how much the
                // empty bundle can take. `tryInsert` returns how many were accepted, and the
                // resulting weight is reported as the capacity. For example, a weight of 1 becomes
                // numerator 1 and denominator 1.
                stack.setCount(Integer.MAX_VALUE);
                int inserted = mutable.tryInsert(stack);
                Fraction capacity = mutable.weight();
                JsonObject value = new JsonObject();
                value.addProperty("numerator", capacity.getNumerator());
                value.addProperty("denominator", capacity.getDenominator());
                out.add("bundle_capacity", value);
                out.addProperty(
                    "bundle_capacity_source",
                    "minecraft:bundle_contents"
                );
                out.addProperty(
                    "bundle_reference_item",
                    BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()
                );
                // The count that was accepted, so a reader can tie the capacity to a concrete
                // number of reference items.
                out.addProperty("bundle_reference_count", inserted);
            }
        }
        return out;
    }

    /**
     * Armor stand items map to a fixed entity type. Hanging entity items read their type by
     * reflection. Every other item adds nothing.
     */
    private static void placedEntity(Item item, JsonObject out) {
        EntityType<?> type = null;
        String kind = null;
        if (item instanceof net.minecraft.world.item.ArmorStandItem) {
            type = EntityTypes.ARMOR_STAND;
            kind = "armor_stand";
        } else if (
            item instanceof net.minecraft.world.item.HangingEntityItem
        ) {
            // The entity type of a hanging entity item is only reachable through its private field
            try {
                var field =
                    net.minecraft.world.item.HangingEntityItem.class.getDeclaredField(
                            "type"
                        );
                // Access to the private field is forced here. If that is refused, the runtime
                // exception is caught below and recorded as `placed_entity_error`.
                field.setAccessible(true);
                type =
                    (EntityType<?>) field.get(item);
            } catch (
                ReflectiveOperationException | RuntimeException e
            ) {
                out.addProperty(
                    "placed_entity_error",
                    e.getClass().getSimpleName()
                );
            }
            // The kind is set even when reflection failed. In that case the type is null, so the
            // early return below writes neither placed-entity field and only the error remains.
            kind =
                item instanceof net.minecraft.world.item.ItemFrameItem
                    ? "item_frame"
                    : "hanging";
        }
        if (type == null) return;
        out.addProperty(
            "placed_entity",
            BuiltInRegistries.ENTITY_TYPE.getKey(type).toString()
        );
        out.addProperty("placed_entity_kind", kind);
    }

    /**
     * Collects the ids of every registered block item whose block is a command block, sorted by
     * string. The list is rebuilt on each call from the built-in registry.
     */
    private static JsonArray commandBlockItems() {
        JsonArray out = new JsonArray();
        BuiltInRegistries.ITEM
            .stream()
            .filter(i ->
                i instanceof net.minecraft.world.item.BlockItem b &&
                b.getBlock() instanceof
                net.minecraft.world.level.block.CommandBlock
            )
            .map(i -> BuiltInRegistries.ITEM.getKey(i).toString())
            .sorted()
            .forEach(out::add);
        return out;
    }
}
