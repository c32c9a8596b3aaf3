// Stand-in for Minecraft's class net.minecraft.world.item.ItemStack, written for this project.
package net.minecraft.world.item;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;

/**
 * An item, a count, and component changes over the item's prototype components. A value equal to
 * the prototype's is not kept in the patch; removing a prototype component records a removal.
 */
public final class ItemStack implements ItemInstance {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0, DataComponentPatch.EMPTY);

    private static final Codec<Item> ITEM_NON_AIR = Codec.lazyInitialized(() -> Item.CODEC.validate(item ->
            item == Items.AIR ? DataResult.error(() -> "Item must not be minecraft:air") : DataResult.success(item)));

    /** "count": 1..99, 1 when missing, always written. */
    static final com.mojang.serialization.MapCodec<Integer> COUNT_CODEC = Codec.intRange(1, 99).optionalFieldOf("count")
            .xmap(count -> count.orElse(1), Optional::of);

    /** {id, count (1..99, default 1), components}; decodes a stack with the patch applied. */
    public static final Codec<ItemStack> CODEC = Codec.lazyInitialized(() -> RecordCodecBuilder.create(i -> i.group(
            ITEM_NON_AIR.fieldOf("id").forGetter(ItemStack::getItem),
            COUNT_CODEC.forGetter(ItemStack::getCount),
            DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY).forGetter(ItemStack::getComponentsPatch)
    ).apply(i, ItemStack::new)));
    /** One item, no count field. */
    public static final Codec<ItemStack> SINGLE_ITEM_CODEC = Codec.lazyInitialized(() -> RecordCodecBuilder.create(i -> i.group(
            ITEM_NON_AIR.fieldOf("id").forGetter(ItemStack::getItem),
            DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY).forGetter(ItemStack::getComponentsPatch)
    ).apply(i, (item, patch) -> new ItemStack(item, 1, patch))));
    /** As CODEC, and the stack must pass validateStrict. */
    public static final Codec<ItemStack> STRICT_CODEC = CODEC.validate(ItemStack::validateStrict);
    /** As CODEC, but an empty object (or nothing) reads as EMPTY and EMPTY writes as an empty object. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            if (Objects.equals(input, ops.empty())) return DataResult.success(Pair.of(EMPTY, input));
            var map = ops.getMapValues(input).result();
            if (map.isPresent() && map.get().findAny().isEmpty()) return DataResult.success(Pair.of(EMPTY, ops.empty()));
            return CODEC.decode(ops, input);
        }

        @Override
        public <T> DataResult<T> encode(ItemStack stack, DynamicOps<T> ops, T prefix) {
            if (stack.isEmpty()) return ops.mergeToMap(prefix, Map.of());
            return CODEC.encode(stack, ops, prefix);
        }

        @Override
        public String toString() {
            return "ItemStack.OPTIONAL_CODEC";
        }
    };

    private final Item item;
    private int count;
    /** Type → Optional.of(value) when set over the prototype, Optional.empty() when removed. */
    private final Map<DataComponentType<?>, Optional<?>> patch = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this(item, count, DataComponentPatch.EMPTY);
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item.value(), count);
    }

    public ItemStack(Holder<Item> item, int count, DataComponentPatch patch) {
        this(item.value(), count, patch);
    }

    public ItemStack(Item item, int count, DataComponentPatch patch) {
        this.item = item;
        this.count = count;
        applyComponents(patch);
    }

    /** Any value: refused shapes are reported, the stack is returned when it is valid. */
    public static DataResult<ItemStack> validateStrict(ItemStack stack) {
        DataResult<ItemStack> own = validateComponents(stack.getComponents());
        if (own.error().isPresent()) return own.map(ignored -> stack);
        int max = stack.getMaxStackSize();
        if (stack.getCount() > max)
            return DataResult.error(() -> "Item stack with stack size of " + stack.getCount() + " was larger than maximum: " + max);
        ItemContainerContents container = stack.get(DataComponents.CONTAINER);
        if (container != null) {
            for (ItemStack child : container.allItemsCopyStream().toList()) {
                if (child.isEmpty()) continue;
                DataResult<ItemStack> result = validateStrict(child);
                if (result.error().isPresent()) return result.map(ignored -> stack);
            }
        }
        BundleContents bundle = stack.get(DataComponents.BUNDLE_CONTENTS);
        if (bundle != null) {
            for (ItemStack child : bundle.itemCopyStream().toList()) {
                DataResult<ItemStack> result = validateStrict(child);
                if (result.error().isPresent()) return result.map(ignored -> stack);
            }
        }
        return DataResult.success(stack);
    }

    public static DataResult<ItemStack> validateComponents(DataComponentMap components) {
        Integer damage = components.get(DataComponents.DAMAGE);
        Integer maxDamage = components.get(DataComponents.MAX_DAMAGE);
        int maxStack = components.getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
        if (maxDamage != null && maxStack > 1)
            return DataResult.error(() -> "Item cannot be both damageable and stackable");
        if (damage != null && maxDamage != null && damage > maxDamage)
            return DataResult.error(() -> "Damage " + damage + " is over the maximum damage " + maxDamage);
        ItemContainerContents container = components.get(DataComponents.CONTAINER);
        if (container != null) {
            for (ItemStack child : container.allItemsCopyStream().toList()) {
                if (!child.isEmpty() && child.getCount() > child.getMaxStackSize())
                    return DataResult.error(() -> "Item stack with count " + child.getCount() + " is over its maximum " + child.getMaxStackSize());
            }
        }
        // A pass is success(null) here, where the game's version returns Unit, so callers should
        // test error() and not read the value.
        return DataResult.success(null);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.patch.equals(b.patch);
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    @Override
    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return getItem().builtInRegistryHolder();
    }

    public boolean is(net.minecraft.tags.TagKey<Item> tag) {
        return typeHolder().is(tag);
    }

    @Override
    public boolean is(Item other) {
        return getItem() == other;
    }

    @Override
    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public void limitSize(int max) {
        if (!isEmpty() && count > max) setCount(max);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        return new ItemStack(item, count, getComponentsPatch());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack out = copy();
        out.setCount(count);
        return out;
    }

    public ItemStack transmuteCopy(Item other, int count) {
        return isEmpty() ? EMPTY : new ItemStack(other, count, getComponentsPatch());
    }

    @Override
    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && !isDamageableItem();
    }

    public boolean isDamageableItem() {
        return has(DataComponents.MAX_DAMAGE) && !has(DataComponents.UNBREAKABLE) && has(DataComponents.DAMAGE);
    }

    public int getDamageValue() {
        int damage = getOrDefault(DataComponents.DAMAGE, 0);
        return Math.max(0, Math.min(damage, getMaxDamage()));
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage())));
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    /** The merged view: prototype components with this stack's patch applied. */
    public DataComponentMap getComponents() {
        // The game returns the stack's live patched map here. This stub instead returns the item's
        // prototype when there is no patch, and otherwise builds a fresh map on each call, so a
        // map taken earlier does not show later set or remove calls.
        if (isEmpty()) return DataComponentMap.EMPTY;
        DataComponentMap prototype = item.components();
        if (patch.isEmpty()) return prototype;
        DataComponentMap.Builder builder = DataComponentMap.builder();
        for (TypedDataComponent<?> typed : prototype) if (!patch.containsKey(typed.type())) put(builder, typed.type(), typed.value());
        for (TypedDataComponent<?> typed : prototype) {
            Optional<?> change = patch.get(typed.type());
            if (change != null && change.isPresent()) put(builder, typed.type(), change.get());
        }
        patch.forEach((type, change) -> {
            if (change.isPresent() && !prototype.has(type)) put(builder, type, change.get());
        });
        return builder.build();
    }

    public DataComponentMap getPrototype() {
        return isEmpty() ? DataComponentMap.EMPTY : item.components();
    }

    public DataComponentPatch getComponentsPatch() {
        if (isEmpty() || patch.isEmpty()) return DataComponentPatch.EMPTY;
        DataComponentPatch.Builder builder = DataComponentPatch.builder();
        patch.forEach((type, change) -> {
            if (change.isPresent()) setPatch(builder, type, change.get());
            else builder.remove(type);
        });
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void put(DataComponentMap.Builder builder, DataComponentType<T> type, Object value) {
        builder.set(type, (T) value);
    }

    @SuppressWarnings("unchecked")
    private static <T> void setPatch(DataComponentPatch.Builder builder, DataComponentType<T> type, Object value) {
        builder.set(type, (T) value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        Optional<?> change = patch.get(type);
        if (change != null) return (T) change.orElse(null);
        return item.components().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    /** Sets a value and returns the previous one; null removes the component. */
    public <T> T set(DataComponentType<T> type, T value) {
        if (value == null) return remove(type);
        T previous = get(type);
        if (item == null) return previous;
        Object prototype = item.components().get(type);
        if (Objects.equals(prototype, value)) patch.remove(type);
        else patch.put(type, Optional.of(value));
        return previous;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        T previous = get(type);
        if (item == null) return previous;
        if (item.components().has(type)) patch.put(type, Optional.empty());
        else patch.remove(type);
        return previous;
    }

    public void applyComponents(DataComponentPatch changes) {
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : changes.entrySet()) {
            if (entry.getValue().isPresent()) setRaw(entry.getKey(), entry.getValue().get());
            else remove(entry.getKey());
        }
    }

    public void applyComponents(DataComponentMap values) {
        for (TypedDataComponent<?> typed : values) setRaw(typed.type(), typed.value());
    }

    @SuppressWarnings("unchecked")
    private <T> void setRaw(DataComponentType<T> type, Object value) {
        set(type, (T) value);
    }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        return getItemName();
    }

    /** The hover name in italics when custom, coloured by rarity. */
    public Component getStyledHoverName() {
        // Colour comes straight from the rarity component. The game raises rarity one step for an
        // enchanted stack, which this stub does not do.
        var name = Component.empty().append(getHoverName()).withStyle(getOrDefault(DataComponents.RARITY, Rarity.COMMON).color());
        if (has(DataComponents.CUSTOM_NAME)) name.withStyle(net.minecraft.ChatFormatting.ITALIC);
        return name;
    }

    /**
     * The tooltip text lines: the styled name, then lore lines, then (advanced) the item id and
     * component count. Lines hidden by tooltip_display are left out. The player is not used.
     */
    public java.util.List<Component> getTooltipLines(Item.TooltipContext context, Object player, TooltipFlag flag) {
        var display = getOrDefault(DataComponents.TOOLTIP_DISPLAY, net.minecraft.world.item.component.TooltipDisplay.DEFAULT);
        if (display.hideTooltip()) return java.util.List.of();
        // The game's tooltip has many more lines, such as enchantments, attribute modifiers and
        // durability. Here only the name, the lore and the two advanced lines appear.
        java.util.List<Component> lines = new java.util.ArrayList<>();
        lines.add(getStyledHoverName());
        if (display.shows(DataComponents.LORE))
            lines.addAll(getOrDefault(DataComponents.LORE, net.minecraft.world.item.component.ItemLore.EMPTY).lines());
        if (flag.isAdvanced()) {
            lines.add(Component.literal(getItem().toString()).withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
            // The game builds this line from the translatable key item.components. The stub writes
            // fixed English text instead.
            lines.add(Component.literal(getComponents().size() + " component(s)").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        }
        return lines;
    }

    public Holder<Item> typeHolder() {
        return getItemHolder();
    }

    public Component getItemName() {
        return getItem().getName(this);
    }

    public Stream<TypedDataComponent<?>> componentStream() {
        return getComponents().stream();
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }

    /** The tooltip image: a bundle's contents, none for other items. */
    public java.util.Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> getTooltipImage() {
        net.minecraft.world.item.component.BundleContents contents =
                get(net.minecraft.core.component.DataComponents.BUNDLE_CONTENTS);
        // Here any stack with bundle contents gets the image, whatever its item or
        // tooltip_display. In the game the item supplies the image, so only bundles give one, and
        // contents hidden by tooltip_display give none.
        return contents == null ? java.util.Optional.empty()
                : java.util.Optional.of(new net.minecraft.world.inventory.tooltip.BundleTooltip(contents));
    }
}
