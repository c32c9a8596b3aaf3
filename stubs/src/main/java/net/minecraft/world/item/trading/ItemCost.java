// Stand-in for Minecraft's record net.minecraft.world.item.trading.ItemCost, written for this project.
package net.minecraft.world.item.trading;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentExactPredicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** What a trade asks for: an item, a count and exact components. Saved as {id, count, components}. */
public record ItemCost(Holder<Item> item, int count, DataComponentExactPredicate components, ItemStack itemStack) {
    /**
     * Any count is accepted here, while Minecraft's codec requires a positive one.
     */
    public static final Codec<ItemCost> CODEC = RecordCodecBuilder.create(i -> i.group(
            BuiltInRegistries.ITEM.holderByNameCodec().fieldOf("id").forGetter(ItemCost::item),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemCost::count),
            DataComponentExactPredicate.CODEC.optionalFieldOf("components", DataComponentExactPredicate.EMPTY).forGetter(ItemCost::components)
    ).apply(i, ItemCost::new));

    public ItemCost(Holder<Item> item, int count, DataComponentExactPredicate components) {
        // Components are left off the stack here, unlike Minecraft, which applies them to it.
        this(item, count, components, new ItemStack(item, count));
    }

    public ItemCost(Item item) {
        this(BuiltInRegistries.ITEM.wrapAsHolder(item), 1, DataComponentExactPredicate.EMPTY);
    }

    public ItemCost(Item item, int count) {
        this(BuiltInRegistries.ITEM.wrapAsHolder(item), count, DataComponentExactPredicate.EMPTY);
    }
}
