// Stand-in for Minecraft's record net.minecraft.world.item.equipment.Equippable, written for this project.
package net.minecraft.world.item.equipment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.component.ComponentCodecs;
import net.minecraft.world.item.component.GenericValue;

/**
 * The equippable item component: the slot it is worn in, sounds, the equipment asset, the camera
 * overlay, the entities allowed to wear it and its interaction flags. The fields this project never
 * reads keep their saved form (sounds as ids, allowed entities as NBT).
 */
public record Equippable(EquipmentSlot slot, Identifier equipSound, Optional<ResourceKey<EquipmentAssets.EquipmentAsset>> assetId,
        Optional<Identifier> cameraOverlay, Optional<GenericValue> allowedEntities, boolean dispensable, boolean swappable,
        boolean damageOnHurt, boolean equipOnInteract, boolean canBeSheared, Identifier shearingSound) {
    private static final Identifier EQUIP_GENERIC = Identifier.withDefaultNamespace("item.armor.equip_generic");
    private static final Identifier SHEARS_SNIP = Identifier.withDefaultNamespace("item.shears.snip");

    public static final Codec<Equippable> CODEC = RecordCodecBuilder.create(i -> i.group(
            EquipmentSlot.CODEC.fieldOf("slot").forGetter(Equippable::slot),
            Identifier.CODEC.optionalFieldOf("equip_sound", EQUIP_GENERIC).forGetter(Equippable::equipSound),
            ResourceKey.codec(EquipmentAssets.ROOT_ID).optionalFieldOf("asset_id").forGetter(Equippable::assetId),
            Identifier.CODEC.optionalFieldOf("camera_overlay").forGetter(Equippable::cameraOverlay),
            ComponentCodecs.generic(ComponentCodecs.Shape.ANY).optionalFieldOf("allowed_entities").forGetter(Equippable::allowedEntities),
            Codec.BOOL.optionalFieldOf("dispensable", true).forGetter(Equippable::dispensable),
            Codec.BOOL.optionalFieldOf("swappable", true).forGetter(Equippable::swappable),
            Codec.BOOL.optionalFieldOf("damage_on_hurt", true).forGetter(Equippable::damageOnHurt),
            Codec.BOOL.optionalFieldOf("equip_on_interact", false).forGetter(Equippable::equipOnInteract),
            Codec.BOOL.optionalFieldOf("can_be_sheared", false).forGetter(Equippable::canBeSheared),
            Identifier.CODEC.optionalFieldOf("shearing_sound", SHEARS_SNIP).forGetter(Equippable::shearingSound)
    ).apply(i, Equippable::new));
}
