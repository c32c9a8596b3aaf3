// Stand-in for Minecraft's record net.minecraft.world.item.ItemStackTemplate, written for this project.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;

/** An immutable description of a non-empty stack: item, count and component patch. */
public record ItemStackTemplate(Item item, int count, DataComponentPatch components) implements ItemInstance {
    public static final Codec<ItemStackTemplate> CODEC = Codec.lazyInitialized(() -> RecordCodecBuilder.create(i -> i.group(
            Item.CODEC.validate(item -> item == Items.AIR ? DataResult.error(() -> "Item must not be minecraft:air") : DataResult.success(item))
                    .fieldOf("id").forGetter(ItemStackTemplate::item),
            ItemStack.COUNT_CODEC.forGetter(ItemStackTemplate::count),
            DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY).forGetter(ItemStackTemplate::components)
    ).apply(i, ItemStackTemplate::new)));

    public ItemStackTemplate(Item item) {
        this(item, 1, DataComponentPatch.EMPTY);
    }

    public ItemStackTemplate {
        if (item == Items.AIR || count <= 0) throw new IllegalArgumentException("Item stack template must not be empty");
    }

    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Can't take a template of an empty stack");
        return new ItemStackTemplate(stack.getItem(), stack.getCount(), stack.getComponentsPatch());
    }

    public ItemStack create() {
        return new ItemStack(item, count, components);
    }

    @Override
    public Item getItem() {
        return item;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        var change = components.get(type);
        if (change != null) return (T) change.orElse(null);
        return item.components().get(type);
    }

    @Override
    public int getMaxStackSize() {
        Integer max = get(net.minecraft.core.component.DataComponents.MAX_STACK_SIZE);
        return max == null ? 1 : max;
    }
}
