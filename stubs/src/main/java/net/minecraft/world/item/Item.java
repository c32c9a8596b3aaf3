// Stand-in for Minecraft's class net.minecraft.world.item.Item, written for this project.
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/**
 * An item kind with its prototype components: those every item has, then the item's own as the game's data generator
 * reports them (reports/items.json on the class path: item id to {"components": {component id: value}}, values in the
 * components' own codecs). The prototype map is built on first use, once the registries are filled.
 */
public class Item {
    public static final Codec<Item> CODEC = Codec.lazyInitialized(() -> BuiltInRegistries.ITEM.byNameCodec());
    public static final int DEFAULT_MAX_STACK_SIZE = 64;
    private static volatile JsonObject reported;

    private final boolean blockDescriptionPrefix;
    private volatile DataComponentMap components;

    public Item(Properties properties) {
        this.blockDescriptionPrefix = properties.blockDescriptionPrefix;
    }

    public DataComponentMap components() {
        DataComponentMap map = components;
        if (map == null) {
            DataComponentMap.Builder builder = DataComponentMap.builder();
            Identifier id = BuiltInRegistries.ITEM.getKey(this);
            builder.set(DataComponents.MAX_STACK_SIZE, DEFAULT_MAX_STACK_SIZE);
            builder.set(DataComponents.LORE, ItemLore.EMPTY);
            builder.set(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
            builder.set(DataComponents.REPAIR_COST, 0);
            builder.set(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
            builder.set(DataComponents.RARITY, Rarity.COMMON);
            builder.set(DataComponents.TOOLTIP_DISPLAY, TooltipDisplay.DEFAULT);
            if (id != null) {
                builder.set(DataComponents.ITEM_MODEL, id);
                builder.set(DataComponents.ITEM_NAME, Component.translatable(getDescriptionId()));
                JsonObject own = reported().getAsJsonObject(id.toString());
                if (own != null) own.getAsJsonObject("components").asMap().forEach((type, value) ->
                        set(builder, BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.parse(type)), value));
            }
            components = map = builder.build();
        }
        return map;
    }

    private static <T> void set(DataComponentMap.Builder builder, DataComponentType<T> type, JsonElement value) {
        builder.set(type, type.codec().parse(JsonOps.INSTANCE, value).getOrThrow());
    }

    private static JsonObject reported() {
        JsonObject items = reported;
        if (items == null) {
            try (Reader in = new InputStreamReader(Item.class.getResourceAsStream("/reports/items.json"), StandardCharsets.UTF_8)) {
                reported = items = JsonParser.parseReader(in).getAsJsonObject();
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        }
        return items;
    }

    public int getDefaultMaxStackSize() {
        return components().getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unregistered"
                : (blockDescriptionPrefix ? "block." : "item.") + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public Component getName() {
        return components().getOrDefault(DataComponents.ITEM_NAME, Component.translatable(getDescriptionId()));
    }

    public Component getName(ItemStack stack) {
        return stack.getComponents().getOrDefault(DataComponents.ITEM_NAME, getName());
    }

    @SuppressWarnings("deprecation")
    public Holder<Item> builtInRegistryHolder() {
        return BuiltInRegistries.ITEM.wrapAsHolder(this);
    }

    /** False for containers that may not be put into another container item (shulker boxes, bundles). */
    public boolean canFitInsideContainerItems() {
        return true;
    }

    @Override
    public String toString() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "unregistered item" : id.toString();
    }

    /** What a tooltip is built against (registries, map data); empty in this stand-in. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};

        /** The context of a level: its registries. */
        static TooltipContext of(net.minecraft.world.level.Level level) {
            return level == null ? EMPTY : new TooltipContext() {
                @Override
                public net.minecraft.core.HolderLookup.Provider registries() {
                    return level.registryAccess();
                }
            };
        }

        default net.minecraft.core.HolderLookup.Provider registries() {
            return null;
        }
    }

    /** The settings an item is created with. */
    public static class Properties {
        boolean blockDescriptionPrefix;

        /** Names the item as a block ("block.NS.NAME"), as block items are named. */
        public Properties useBlockDescriptionPrefix() {
            blockDescriptionPrefix = true;
            return this;
        }
    }
}
