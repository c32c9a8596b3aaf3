// Stand-in for Minecraft's class net.minecraft.util.random.WeightedList, written for this project.
package net.minecraft.util.random;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;

/** Values with whole-number weights; saved as a list of {data, weight}. */
public final class WeightedList<E> {
    /**
     * Nothing here picks a random entry by weight or keeps a total weight, unlike the game's list.
     */
    private final List<Weighted<E>> items;

    private WeightedList(List<Weighted<E>> items) {
        this.items = List.copyOf(items);
    }

    public static <E> WeightedList<E> of() {
        return new WeightedList<>(List.of());
    }

    public static <E> WeightedList<E> of(E value) {
        return new WeightedList<>(List.of(new Weighted<>(value, 1)));
    }

    public static <E> WeightedList<E> of(List<Weighted<E>> items) {
        return new WeightedList<>(items);
    }

    public static <E> Codec<WeightedList<E>> codec(Codec<E> codec) {
        return Weighted.codec(codec).listOf().xmap(WeightedList::new, WeightedList::unwrap);
    }

    public List<Weighted<E>> unwrap() {
        return items;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof WeightedList<?> list && list.items.equals(items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }

    @Override
    public String toString() {
        return "WeightedList" + items;
    }

    /**
     * A negative weight is accepted here, unlike the game's record, which throws an
     * IllegalArgumentException.
     */
    public record Weighted<T>(T value, int weight) {
        public static <T> Codec<Weighted<T>> codec(Codec<T> codec) {
            return RecordCodecBuilder.create(i -> i.group(
                    codec.fieldOf("data").forGetter(Weighted::value),
                    Codec.intRange(0, Integer.MAX_VALUE).fieldOf("weight").forGetter(Weighted::weight)
            ).apply(i, Weighted::new));
        }
    }
}
