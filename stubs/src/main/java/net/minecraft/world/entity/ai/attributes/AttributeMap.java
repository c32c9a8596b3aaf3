// Stand-in for Minecraft's class net.minecraft.world.entity.ai.attributes.AttributeMap, written for this project.
package net.minecraft.world.entity.ai.attributes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;

/** An entity's attribute instances, one per attribute its type supplies. */
public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> instances = new LinkedHashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
        for (Map.Entry<Holder<Attribute>, Double> e : supplier.bases().entrySet()) {
            // This stub builds an instance for every supplied attribute up front and gives it a
            // callback that does nothing; Minecraft's AttributeMap creates instances on first use
            // and records changed ones for syncing.
            AttributeInstance instance = new AttributeInstance(e.getKey(), ignored -> {});
            instance.setBaseValue(e.getValue());
            instances.put(e.getKey(), instance);
        }
    }

    public boolean hasAttribute(Holder<Attribute> attribute) { return instances.containsKey(AttributeSupplier.key(attribute)); }
    public AttributeInstance getInstance(Holder<Attribute> attribute) { return instances.get(AttributeSupplier.key(attribute)); }
    public Collection<AttributeInstance> getAttributes() { return instances.values(); }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getInstance(attribute);
        return instance != null ? instance.getValue() : supplier.getValue(attribute);
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getInstance(attribute);
        return instance != null ? instance.getBaseValue() : supplier.getBaseValue(attribute);
    }

    public List<AttributeInstance.Packed> pack() {
        List<AttributeInstance.Packed> list = new ArrayList<>();
        for (AttributeInstance instance : instances.values()) list.add(instance.pack());
        return list;
    }

    /** Applies saved rows; a row for an attribute this map does not have is skipped. */
    public void apply(List<AttributeInstance.Packed> packed) {
        for (AttributeInstance.Packed row : packed) {
            AttributeInstance instance = getInstance(row.attribute());
            if (instance != null) instance.apply(row);
        }
    }

    public void assignAllValues(AttributeMap other) {
        for (AttributeInstance instance : other.instances.values()) {
            AttributeInstance mine = getInstance(instance.getAttribute());
            if (mine != null) mine.replaceFrom(instance);
        }
    }
}
