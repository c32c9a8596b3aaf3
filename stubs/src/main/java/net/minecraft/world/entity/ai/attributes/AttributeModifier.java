// Stand-in for Minecraft's record net.minecraft.world.entity.ai.attributes.AttributeModifier, written for this project.
package net.minecraft.world.entity.ai.attributes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.resources.Identifier;
import net.minecraft.util.StringRepresentable;

/** A named change to an attribute's value. */
public record AttributeModifier(Identifier id, double amount, Operation operation) {
    /**
     * Minecraft's Operation also carries a numeric id with a by-id lookup, while this stub's
     * constants hold only their serialized name.
     */
    public static final Codec<AttributeModifier> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("id").forGetter(AttributeModifier::id),
            Codec.DOUBLE.fieldOf("amount").forGetter(AttributeModifier::amount),
            Operation.CODEC.fieldOf("operation").forGetter(AttributeModifier::operation)
    ).apply(i, AttributeModifier::new));

    public boolean is(Identifier other) { return id.equals(other); }

    public enum Operation implements StringRepresentable {
        ADD_VALUE("add_value"), ADD_MULTIPLIED_BASE("add_multiplied_base"), ADD_MULTIPLIED_TOTAL("add_multiplied_total");

        public static final Codec<Operation> CODEC = StringRepresentable.fromEnum(Operation::values);
        private final String name;

        Operation(String name) { this.name = name; }

        @Override
        public String getSerializedName() { return name; }
    }
}
