/*
 * Maps a variant type name to the constants of the matching entity variant enum, exposed as
 * StringRepresentable so callers can read their serialized names.
 */
package dev.pellano.editor.registry;

import dev.pellano.editor.EditorI18n;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.animal.cow.MushroomCow;
import net.minecraft.world.entity.animal.equine.Llama;
import net.minecraft.world.entity.animal.equine.Variant;
import net.minecraft.world.entity.animal.fish.Salmon;
import net.minecraft.world.entity.animal.fish.TropicalFish;
import net.minecraft.world.entity.animal.fox.Fox;
import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.entity.animal.rabbit.Rabbit;

public final class VariantChoices {
    private VariantChoices() {}

    /**
     * Each call returns the array from the enum's values(), which Java creates anew on every call,
     * so callers may change it. Matching is exact and case-sensitive on the names listed in the
     * cases.
     */
    public static StringRepresentable[] values(String type) {
        return switch (type) {
            case "axolotl_variant" -> Axolotl.Variant.values();
            case "horse_variant" -> Variant.values();
            case "llama_variant" -> Llama.Variant.values();
            case "mooshroom_variant" -> MushroomCow.Variant.values();
            case "fox_variant" -> Fox.Variant.values();
            case "rabbit_variant" -> Rabbit.Variant.values();
            case "parrot_variant" -> Parrot.Variant.values();
            case "tropical_fish_pattern" -> TropicalFish.Pattern.values();
            case "salmon_size" -> Salmon.Variant.values();
            // Any other name, including one in the wrong case, throws with a localized message
            // that includes the given type.
            default -> throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.variantchoices.405e4e80c8", type));
        };
    }
}
