// Stand-in for Minecraft's record net.minecraft.world.item.component.DeathProtection, written for this project.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.world.item.consume_effects.ConsumeEffect;

/** Saves the holder from death and applies effects. */
public record DeathProtection(List<ConsumeEffect> deathEffects) {
    public static final Codec<DeathProtection> CODEC = RecordCodecBuilder.create(i -> i.group(
            ConsumeEffect.CODEC.listOf().optionalFieldOf("death_effects", List.of()).forGetter(DeathProtection::deathEffects)
    ).apply(i, DeathProtection::new));
}
