// Stand-in for Minecraft's class net.minecraft.world.item.Item, written for this project.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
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
 * An item kind with its prototype components. The prototype map is built on first use, so items
 * can be created while the component types are still being registered.
 */
public class Item {
    public static final Codec<Item> CODEC = Codec.lazyInitialized(() -> BuiltInRegistries.ITEM.byNameCodec());
    public static final int DEFAULT_MAX_STACK_SIZE = 64;

    private final List<Consumer<DataComponentMap.Builder>> settings;
    private volatile DataComponentMap components;

    public Item(Properties properties) {
        this.settings = List.copyOf(properties.settings);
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
                builder.set(DataComponents.ITEM_NAME, Component.translatable(descriptionId(id)));
            }
            for (Consumer<DataComponentMap.Builder> setting : settings) setting.accept(builder);
            components = map = builder.build();
        }
        return map;
    }

    private static String descriptionId(Identifier id) {
        return "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public int getDefaultMaxStackSize() {
        return components().getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unregistered" : descriptionId(id);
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

    /** The settings an item is created with; component values are applied when the prototype is built. */
    public static class Properties {
        final List<Consumer<DataComponentMap.Builder>> settings = new ArrayList<>();

        public <T> Properties component(DataComponentType<T> type, T value) {
            settings.add(builder -> builder.set(type, value));
            return this;
        }

        /** Adds a component whose type is looked up when the prototype is built. */
        public Properties deferred(Consumer<DataComponentMap.Builder> setting) {
            settings.add(setting);
            return this;
        }

        public Properties stacksTo(int size) {
            return deferred(builder -> builder.set(DataComponents.MAX_STACK_SIZE, size));
        }

        public Properties durability(int damage) {
            return deferred(builder -> builder.set(DataComponents.MAX_STACK_SIZE, 1)
                    .set(DataComponents.MAX_DAMAGE, damage).set(DataComponents.DAMAGE, 0));
        }

        public Properties rarity(Rarity rarity) {
            return deferred(builder -> builder.set(DataComponents.RARITY, rarity));
        }

        public Properties fireResistant() {
            return this;
        }
    }
}
