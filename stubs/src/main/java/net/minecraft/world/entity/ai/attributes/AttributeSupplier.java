// Stand-in for Minecraft's class net.minecraft.world.entity.ai.attributes.AttributeSupplier, written for this project.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

/** The attributes an entity type starts with, and their base values. */
public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> bases;

    private AttributeSupplier(Map<Holder<Attribute>, Double> bases) {
        this.bases = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(bases));
    }

    public static Builder builder() { return new Builder(); }

    public boolean hasAttribute(Holder<Attribute> attribute) { return bases.containsKey(key(attribute)); }

    public double getBaseValue(Holder<Attribute> attribute) {
        Double base = bases.get(key(attribute));
        if (base == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return base;
    }

    public double getValue(Holder<Attribute> attribute) { return getBaseValue(attribute); }

    Map<Holder<Attribute>, Double> bases() { return bases; }

    /** Holders are compared by the attribute they hold, so a reference and a direct holder of one attribute match. */
    static Holder<Attribute> key(Holder<Attribute> attribute) {
        for (Holder<Attribute> known : Attributes.ALL) if (known.value() == attribute.value()) return known;
        return attribute;
    }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> bases = new LinkedHashMap<>();

        public Builder add(Holder<Attribute> attribute) { return add(attribute, attribute.value().getDefaultValue()); }

        public Builder add(Holder<Attribute> attribute, double base) {
            bases.put(key(attribute), base);
            return this;
        }

        public AttributeSupplier build() { return new AttributeSupplier(bases); }
    }
}
