// Stand-in for Minecraft's record net.minecraft.world.item.component.Consumable, written for this project.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.consume_effects.ConsumeEffect;

/** How an item is consumed: time, animation, sound, particles and effects. */
public record Consumable(float consumeSeconds, ItemUseAnimation animation, Identifier sound, boolean hasConsumeParticles,
                         List<ConsumeEffect> onConsumeEffects) {
    public static final float DEFAULT_CONSUME_SECONDS = 1.6F;
    /**
     * The sound is a bare id read with Identifier.CODEC. Minecraft holds a sound event that can
     * also be written inline as a map, and this codec rejects that form.
     */
    public static final Identifier DEFAULT_SOUND = Identifier.withDefaultNamespace("entity.generic.eat");
    public static final Codec<Consumable> CODEC = RecordCodecBuilder.create(i -> i.group(
            ComponentCodecs.NON_NEGATIVE_FLOAT.optionalFieldOf("consume_seconds", DEFAULT_CONSUME_SECONDS).forGetter(Consumable::consumeSeconds),
            ItemUseAnimation.CODEC.optionalFieldOf("animation", ItemUseAnimation.EAT).forGetter(Consumable::animation),
            Identifier.CODEC.optionalFieldOf("sound", DEFAULT_SOUND).forGetter(Consumable::sound),
            Codec.BOOL.optionalFieldOf("has_consume_particles", true).forGetter(Consumable::hasConsumeParticles),
            ConsumeEffect.CODEC.listOf().optionalFieldOf("on_consume_effects", List.of()).forGetter(Consumable::onConsumeEffects)
    ).apply(i, Consumable::new));

    public int consumeTicks() {
        return (int) (consumeSeconds * 20.0F);
    }
}
