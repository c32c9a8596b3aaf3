// Stand-in for Minecraft's class net.minecraft.world.item.SpawnEggItem, written for this project.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EntityType;

/** A spawn egg: its default entity type, overridden by the stack's entity_data id. */
public class SpawnEggItem extends Item {
    private final EntityType<?> defaultType;

    public SpawnEggItem(EntityType<?> defaultType, Properties properties) {
        super(properties);
        this.defaultType = defaultType;
    }

    public static EntityType<?> getType(ItemStack stack) {
        var data = stack.get(DataComponents.ENTITY_DATA);
        if (data != null) return data.type();
        return stack.getItem() instanceof SpawnEggItem egg ? egg.defaultType : null;
    }
}
