// Stand-in for Minecraft's class net.minecraft.world.item.AdventureModePredicate, written for this project.
package net.minecraft.world.item;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import java.util.List;
import net.minecraft.advancements.criterion.BlockPredicate;

/** The blocks an adventure-mode player may break or place on: one predicate or a non-empty list. */
public final class AdventureModePredicate {
    public static final Codec<AdventureModePredicate> CODEC = Codec.either(
            BlockPredicate.CODEC.listOf(1, Integer.MAX_VALUE), BlockPredicate.CODEC).xmap(
            either -> new AdventureModePredicate(either.map(list -> list, List::of)),
            predicate -> predicate.predicates.size() == 1 ? Either.right(predicate.predicates.getFirst()) : Either.left(predicate.predicates));

    private final List<BlockPredicate> predicates;

    public AdventureModePredicate(List<BlockPredicate> predicates) {
        this.predicates = List.copyOf(predicates);
    }

    public List<BlockPredicate> predicates() {
        return predicates;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AdventureModePredicate that && predicates.equals(that.predicates);
    }

    @Override
    public int hashCode() {
        return predicates.hashCode();
    }

    @Override
    public String toString() {
        return "AdventureModePredicate" + predicates;
    }
}
