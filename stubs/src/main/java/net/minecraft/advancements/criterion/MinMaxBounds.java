// Stand-in for Minecraft's interface net.minecraft.advancements.criterion.MinMaxBounds, written for this project.
package net.minecraft.advancements.criterion;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;

/** Optional inclusive bounds; written as a bare number (exact) or {min, max}. */
public interface MinMaxBounds<T extends Number & Comparable<T>> {
    Optional<T> min();

    Optional<T> max();

    default boolean isAny() {
        return min().isEmpty() && max().isEmpty();
    }

    record Ints(Optional<Integer> min, Optional<Integer> max) implements MinMaxBounds<Integer> {
        public static final Ints ANY = new Ints(Optional.empty(), Optional.empty());
        private static final Codec<Ints> RANGE_CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("min").forGetter(Ints::min),
                Codec.INT.optionalFieldOf("max").forGetter(Ints::max)
        ).apply(i, Ints::new));
        /**
         * Reads either a bare number or {min, max}, but always writes the range form, so
         * exactly(5) is written as {"min":5,"max":5}. Minecraft writes a bound whose min equals
         * its max as the bare number 5.
         */
        public static final Codec<Ints> CODEC = Codec.withAlternative(RANGE_CODEC, Codec.INT, Ints::exactly)
                .validate(bounds -> bounds.min.isPresent() && bounds.max.isPresent() && bounds.min.get() > bounds.max.get()
                        ? DataResult.error(() -> "Min " + bounds.min.get() + " is larger than max " + bounds.max.get())
                        : DataResult.success(bounds));

        public static Ints exactly(int value) {
            return new Ints(Optional.of(value), Optional.of(value));
        }

        public static Ints between(int min, int max) {
            return new Ints(Optional.of(min), Optional.of(max));
        }

        public static Ints atLeast(int min) {
            return new Ints(Optional.of(min), Optional.empty());
        }

        public static Ints atMost(int max) {
            return new Ints(Optional.empty(), Optional.of(max));
        }

        public boolean matches(int value) {
            return (min.isEmpty() || min.get() <= value) && (max.isEmpty() || max.get() >= value);
        }
    }
}
