// Stand-in for Minecraft's record net.minecraft.world.item.alchemy.PotionContents, written for this project.
package net.minecraft.world.item.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffectInstance;

/** A potion, an optional colour, extra effects and an optional name suffix. A bare id reads as the potion alone. */
public record PotionContents(Optional<Holder<Potion>> potion, Optional<Integer> customColor,
                             List<MobEffectInstance> customEffects, Optional<String> customName) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty(), Optional.empty(), List.of(), Optional.empty());
    private static final Codec<Holder<Potion>> POTION_CODEC = Codec.lazyInitialized(() -> BuiltInRegistries.POTION.holderByNameCodec());
    private static final Codec<PotionContents> FULL_CODEC = RecordCodecBuilder.create(i -> i.group(
            POTION_CODEC.optionalFieldOf("potion").forGetter(PotionContents::potion),
            Codec.INT.optionalFieldOf("custom_color").forGetter(PotionContents::customColor),
            MobEffectInstance.CODEC.listOf().optionalFieldOf("custom_effects", List.of()).forGetter(PotionContents::customEffects),
            Codec.STRING.optionalFieldOf("custom_name").forGetter(PotionContents::customName)
    ).apply(i, PotionContents::new));
    public static final Codec<PotionContents> CODEC = Codec.withAlternative(FULL_CODEC, POTION_CODEC, PotionContents::new);

    public PotionContents(Holder<Potion> potion) {
        this(Optional.of(potion), Optional.empty(), List.of(), Optional.empty());
    }

    public PotionContents {
        customEffects = List.copyOf(customEffects);
    }

    /**
     * Builds a new list on each call, the potion's effects first and then the custom ones.
     * Minecraft instead returns the stored effect list, or a concatenated view of both lists,
     * without copying.
     */
    public Iterable<MobEffectInstance> getAllEffects() {
        List<MobEffectInstance> out = new ArrayList<>();
        potion.ifPresent(holder -> out.addAll(holder.value().getEffects()));
        out.addAll(customEffects);
        return out;
    }

    public boolean hasEffects() {
        return getAllEffects().iterator().hasNext();
    }

    public boolean is(Holder<Potion> other) {
        return potion.isPresent() && potion.get().equals(other);
    }

    public PotionContents withEffectAdded(MobEffectInstance effect) {
        List<MobEffectInstance> out = new ArrayList<>(customEffects);
        out.add(effect);
        return new PotionContents(potion, customColor, out, customName);
    }
}
