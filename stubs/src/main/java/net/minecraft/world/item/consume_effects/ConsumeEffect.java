// Stand-in for Minecraft's interface net.minecraft.world.item.consume_effects.ConsumeEffect, written for this project.
package net.minecraft.world.item.consume_effects;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;

/** Something that happens when an item is consumed; written as {type, ...fields} (a dispatch codec). */
public interface ConsumeEffect {
    Codec<ConsumeEffect> CODEC = Codec.lazyInitialized(() -> BuiltInRegistries.CONSUME_EFFECT_TYPE.byNameCodec()
            .dispatch(ConsumeEffect::getType, Type::codec));

    /**
     * Only the type is declared here; Minecraft's ConsumeEffect also has an apply method that
     * carries out the effect on the consuming entity.
     */
    Type<? extends ConsumeEffect> getType();

    record Type<T extends ConsumeEffect>(MapCodec<T> codec) {
        public static final Type<ApplyStatusEffects> APPLY_EFFECTS = register("apply_effects", ApplyStatusEffects.MAP_CODEC);
        public static final Type<RemoveStatusEffects> REMOVE_EFFECTS = register("remove_effects", RemoveStatusEffects.MAP_CODEC);
        public static final Type<ClearAllStatusEffects> CLEAR_ALL_EFFECTS = register("clear_all_effects", ClearAllStatusEffects.MAP_CODEC);
        public static final Type<TeleportRandomly> TELEPORT_RANDOMLY = register("teleport_randomly", TeleportRandomly.MAP_CODEC);
        public static final Type<PlaySound> PLAY_SOUND = register("play_sound", PlaySound.MAP_CODEC);

        /** Registers the types (loading this class does). */
        public static void bootstrap() {
        }

        private static <T extends ConsumeEffect> Type<T> register(String name, MapCodec<T> codec) {
            return Registry.register(BuiltInRegistries.CONSUME_EFFECT_TYPE, name, new Type<>(codec));
        }
    }

    record ApplyStatusEffects(List<MobEffectInstance> effects, float probability) implements ConsumeEffect {
        public static final MapCodec<ApplyStatusEffects> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                MobEffectInstance.CODEC.listOf().fieldOf("effects").forGetter(ApplyStatusEffects::effects),
                Codec.floatRange(0.0F, 1.0F).optionalFieldOf("probability", 1.0F).forGetter(ApplyStatusEffects::probability)
        ).apply(i, ApplyStatusEffects::new));

        @Override
        public Type<ApplyStatusEffects> getType() {
            return Type.APPLY_EFFECTS;
        }
    }

    /** Effect ids written as a list (or one id). */
    record RemoveStatusEffects(List<Identifier> effects) implements ConsumeEffect {
        /**
         * Ids are kept as plain identifiers, not resolved in the mob effect registry, and the "#"
         * tag form is not read; Minecraft's effect reads a holder set of mob effects, which also
         * accepts a tag.
         */
        public static final MapCodec<RemoveStatusEffects> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.withAlternative(Identifier.CODEC.listOf(), Identifier.CODEC, List::of).fieldOf("effects").forGetter(RemoveStatusEffects::effects)
        ).apply(i, RemoveStatusEffects::new));

        @Override
        public Type<RemoveStatusEffects> getType() {
            return Type.REMOVE_EFFECTS;
        }
    }

    record ClearAllStatusEffects() implements ConsumeEffect {
        public static final MapCodec<ClearAllStatusEffects> MAP_CODEC = MapCodec.unit(new ClearAllStatusEffects());

        @Override
        public Type<ClearAllStatusEffects> getType() {
            return Type.CLEAR_ALL_EFFECTS;
        }
    }

    record TeleportRandomly(float diameter) implements ConsumeEffect {
        public static final MapCodec<TeleportRandomly> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(Float.MIN_VALUE, Float.MAX_VALUE).optionalFieldOf("diameter", 16.0F).forGetter(TeleportRandomly::diameter)
        ).apply(i, TeleportRandomly::new));

        @Override
        public Type<TeleportRandomly> getType() {
            return Type.TELEPORT_RANDOMLY;
        }
    }

    record PlaySound(Identifier sound) implements ConsumeEffect {
        /**
         * Only a sound id is read here; Minecraft's effect reads a sound event holder, which may
         * also be written inline with its own id and range.
         */
        public static final MapCodec<PlaySound> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Identifier.CODEC.fieldOf("sound").forGetter(PlaySound::sound)
        ).apply(i, PlaySound::new));

        @Override
        public Type<PlaySound> getType() {
            return Type.PLAY_SOUND;
        }
    }
}
