// Stand-in for Minecraft's class net.minecraft.world.effect.MobEffectInstance, written for this project.
package net.minecraft.world.effect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Objects;
import net.minecraft.core.Holder;

/** One applied effect: the effect, duration in ticks (-1 = infinite), amplifier and flags. */
public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;

    /** Fields after the id, shared by the top level and hidden_effect. */
    private record Details(int amplifier, int duration, boolean ambient, boolean showParticles, boolean showIcon) {
        /**
         * No hidden_effect field is read or written here, unlike the game's codec, which keeps a
         * nested weaker effect that comes back when this one runs out.
         */
        static final MapCodec<Details> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(0, 255).optionalFieldOf("amplifier", 0).forGetter(Details::amplifier),
                Codec.INT.optionalFieldOf("duration", 0).forGetter(Details::duration),
                Codec.BOOL.optionalFieldOf("ambient", false).forGetter(Details::ambient),
                Codec.BOOL.optionalFieldOf("show_particles", true).forGetter(Details::showParticles),
                Codec.BOOL.optionalFieldOf("show_icon").forGetter(d -> java.util.Optional.of(d.showIcon()))
        ).apply(i, (amplifier, duration, ambient, particles, icon) -> new Details(amplifier, duration, ambient, particles, icon.orElse(particles))));
    }

    public static final Codec<MobEffectInstance> CODEC = RecordCodecBuilder.create(i -> i.group(
            MobEffect.CODEC.fieldOf("id").forGetter(MobEffectInstance::getEffect),
            Details.MAP_CODEC.forGetter(MobEffectInstance::details)
    ).apply(i, (effect, d) -> new MobEffectInstance(effect, d.duration(), d.amplifier(), d.ambient(), d.showParticles(), d.showIcon())));

    private final Holder<MobEffect> effect;
    /**
     * Nothing here counts the duration down, unlike the game's instance, which lowers it each
     * tick.
     */
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(Holder<MobEffect> effect) {
        this(effect, 0, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = Math.max(0, Math.min(amplifier, 255));
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
    }

    private Details details() {
        return new Details(amplifier, duration, ambient, visible, showIcon);
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean showIcon() {
        return showIcon;
    }

    public boolean isInfiniteDuration() {
        return duration == INFINITE_DURATION;
    }

    public String getDescriptionId() {
        return effect.value().getDescriptionId();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MobEffectInstance that && duration == that.duration && amplifier == that.amplifier
                && ambient == that.ambient && visible == that.visible && showIcon == that.showIcon && effect.equals(that.effect);
    }

    @Override
    public int hashCode() {
        return Objects.hash(effect, duration, amplifier, ambient, visible, showIcon);
    }

    @Override
    public int compareTo(MobEffectInstance other) {
        // Only the duration is compared here, unlike the game's order, which also weighs ambient,
        // infinite duration and the effect's colour.
        return Integer.compare(duration, other.duration);
    }

    @Override
    public String toString() {
        return getDescriptionId() + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}
