// Stand-in for Minecraft's record net.minecraft.world.item.component.ItemAttributeModifiers, written
// for this project. Each entry keeps the attribute holder and the modifier fields directly.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.ai.attributes.Attribute;

/** Attribute modifiers an item gives, each for a slot group. */
public record ItemAttributeModifiers(List<Entry> modifiers) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of());
    public static final Codec<ItemAttributeModifiers> CODEC = Entry.CODEC.listOf().xmap(ItemAttributeModifiers::new, ItemAttributeModifiers::modifiers);

    public ItemAttributeModifiers {
        modifiers = List.copyOf(modifiers);
    }

    public ItemAttributeModifiers withModifierAdded(Entry entry) {
        List<Entry> out = new java.util.ArrayList<>(modifiers);
        out.removeIf(old -> old.attribute().equals(entry.attribute()) && old.id().equals(entry.id()));
        out.add(entry);
        return new ItemAttributeModifiers(out);
    }

    public enum Operation implements StringRepresentable {
        ADD_VALUE("add_value"), ADD_MULTIPLIED_BASE("add_multiplied_base"), ADD_MULTIPLIED_TOTAL("add_multiplied_total");

        public static final Codec<Operation> CODEC = ComponentCodecs.enumCodec(values(), Operation::getSerializedName);
        private final String name;

        Operation(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /** The slot groups a modifier applies in. */
    public enum SlotGroup implements StringRepresentable {
        ANY("any"), MAINHAND("mainhand"), OFFHAND("offhand"), HAND("hand"), FEET("feet"), LEGS("legs"), CHEST("chest"),
        HEAD("head"), ARMOR("armor"), BODY("body"), SADDLE("saddle");

        public static final Codec<SlotGroup> CODEC = ComponentCodecs.enumCodec(values(), SlotGroup::getSerializedName);
        private final String name;

        SlotGroup(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    public record Entry(Holder<Attribute> attribute, Identifier id, double amount, Operation operation, SlotGroup slot) {
        static final Codec<Holder<Attribute>> ATTRIBUTE_CODEC = Codec.lazyInitialized(() -> BuiltInRegistries.ATTRIBUTE.holderByNameCodec());
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                ATTRIBUTE_CODEC.fieldOf("type").forGetter(Entry::attribute),
                Identifier.CODEC.fieldOf("id").forGetter(Entry::id),
                Codec.DOUBLE.fieldOf("amount").forGetter(Entry::amount),
                Operation.CODEC.fieldOf("operation").forGetter(Entry::operation),
                SlotGroup.CODEC.optionalFieldOf("slot", SlotGroup.ANY).forGetter(Entry::slot)
        ).apply(i, Entry::new));

        public boolean matches(Holder<Attribute> attribute, Identifier id) {
            return this.attribute.equals(attribute) && this.id.equals(id);
        }
    }
}
