// Stand-in for Minecraft's class net.minecraft.world.effect.MobEffect, written for this project.
package net.minecraft.world.effect;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;

/** A status effect kind: category and colour only. */
public class MobEffect {
    public static final Codec<Holder<MobEffect>> CODEC = Codec.lazyInitialized(() -> BuiltInRegistries.MOB_EFFECT.holderByNameCodec());

    private final MobEffectCategory category;
    private final int color;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory getCategory() {
        return category;
    }

    public int getColor() {
        return color;
    }

    public boolean isBeneficial() {
        return category == MobEffectCategory.BENEFICIAL;
    }

    public boolean isInstantenous() {
        return false;
    }

    public String getDescriptionId() {
        var id = BuiltInRegistries.MOB_EFFECT.getKey(this);
        return id == null ? "effect.unregistered" : "effect." + id.getNamespace() + "." + id.getPath();
    }

    @Override
    public String toString() {
        var id = BuiltInRegistries.MOB_EFFECT.getKey(this);
        return id == null ? "unregistered effect" : id.toString();
    }
}
