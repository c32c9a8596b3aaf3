/*
 * Checks the structures that ComponentSchema derives for single components: a list type, a record
 * with fields, numeric ranges and dispatched variants. It also checks that the set of persistent
 * component ids holds namespaced ids.
 */
package dev.pellano.editor.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import org.junit.jupiter.api.Test;

class ComponentSchemaTest {
    /**
     * A registry access built from the built-in registries alone, shared by each derive call.
     */
    static final RegistryAccess ACCESS = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);

    @Test
    void derivesRecordListRangeAndDispatchStructure() {
        // lore is given without a namespace, while food below is given with minecraft:, and both
        // are accepted.
        var lore = ComponentSchema.derive("lore", ACCESS).root().toJson();
        assertEquals("list", lore.get("type").getAsString(), lore.toString());
        var food = ComponentSchema.derive("minecraft:food", ACCESS).root().toJson();
        assertTrue(food.has("fields"), food.toString());
        var stack = ComponentSchema.derive("max_stack_size", ACCESS);
        // The numeric ranges derived for max_stack_size include 99.
        assertTrue(stack.numericRanges().toString().contains("99"), stack.numericRanges().toString());
        var protection = ComponentSchema.derive("death_protection", ACCESS).root().toJson().toString();
        assertTrue(protection.contains("variants"), protection);
        // The persistent ids carry the minecraft: namespace, even though derive accepted lore
        // without it.
        assertTrue(ComponentSchema.persistentIds().contains("minecraft:lore"));
    }
}
