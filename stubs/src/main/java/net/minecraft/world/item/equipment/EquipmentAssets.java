// Stand-in for Minecraft's interface net.minecraft.world.item.equipment.EquipmentAssets, written for this project.
package net.minecraft.world.item.equipment;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Keys of equipment models (client resources, not a registry of values). */
public interface EquipmentAssets {
    ResourceKey<? extends Registry<EquipmentAsset>> ROOT_ID = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("equipment_asset"));

    /** Marker type of an equipment asset key. */
    interface EquipmentAsset {
    }
}
